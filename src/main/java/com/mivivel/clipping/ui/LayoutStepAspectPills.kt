/*
 * Lists every Aspect entry as a pill, marking the one equal to s.aspect. A tap sets vm.style to
 * a copy of s with only aspect changed.
 */
package com.mivivel.clipping.ui

import androidx.compose.runtime.Composable
import com.mivivel.clipping.Aspect
import com.mivivel.clipping.MainViewModel
import com.mivivel.clipping.StyleOpts

/** Aspect-ratio radio row. Same VM call shape as [LayoutStepColorPills]. */
@Composable
fun LayoutStepAspectPills(s: StyleOpts, vm: MainViewModel) {
    for (a in Aspect.entries) {
        Pill(a.label, s.aspect == a) { vm.style = s.copy(aspect = a) }
    }
}
