/*
 * Puts a muted prompt above a PillFlow that holds the live preset buttons from ClipPresetPills,
 * inside the caller's Column.
 */
package com.mivivel.clipping.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.mivivel.clipping.MainViewModel

@Composable
internal fun ColumnScope.ClipsPillsSection(vm: MainViewModel) {
    Text("Something big just happened? Clip the last few seconds:", color = Muted, fontSize = 13.sp)
    // PillFlow lays out the buttons; ClipPresetPills only emits them.
    PillFlow { ClipPresetPills(vm) }
}
