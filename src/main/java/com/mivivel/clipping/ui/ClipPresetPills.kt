/*
 * Shows one button per fixed live-clip length, and each tap passes that length to vm.addLive.
 */
package com.mivivel.clipping.ui

import androidx.compose.runtime.Composable
import com.mivivel.clipping.MainViewModel

/** The live preset buttons — "Last 30s" … "Last 3 min". */
@Composable
internal fun ClipPresetPills(vm: MainViewModel) {
    // Each pair's number matches the seconds in its label; buttons appear in list order.
    listOf(30 to "Last 30s", 60 to "Last 1 min", 90 to "Last 1.5 min", 120 to "Last 2 min", 180 to "Last 3 min").forEach { (dur, label) ->
        GhostButton(label, color = Teal) { vm.addLive(dur) }
    }
}
