/*
 * One pill per ColorFx entry, selected when it equals s.color. A tap stores a copied StyleOpts
 * in vm.style.
 */
package com.mivivel.clipping.ui

import androidx.compose.runtime.Composable
import com.mivivel.clipping.ColorFx
import com.mivivel.clipping.MainViewModel
import com.mivivel.clipping.StyleOpts

/** Color-fx radio row. */
@Composable
fun LayoutStepColorPills(s: StyleOpts, vm: MainViewModel) {
    for (e in ColorFx.entries) {
        Pill(e.label, s.color == e) { vm.style = s.copy(color = e) }
    }
}
