/*
 * Each Quality entry becomes a pill, selected when it equals s.quality. A tap sets vm.style to a
 * copy of s with that quality.
 */
package com.mivivel.clipping.ui

import androidx.compose.runtime.Composable
import com.mivivel.clipping.MainViewModel
import com.mivivel.clipping.Quality
import com.mivivel.clipping.StyleOpts

/** Quality radio row. */
@Composable
fun LayoutStepQualityPills(s: StyleOpts, vm: MainViewModel) {
    for (q in Quality.entries) {
        Pill(q.label, s.quality == q) { vm.style = s.copy(quality = q) }
    }
}
