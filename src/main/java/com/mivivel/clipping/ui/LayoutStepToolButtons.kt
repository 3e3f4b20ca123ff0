/*
 * Shows two or three ghost buttons whose clicks go straight to the view model. The cam button
 * appears only when s.layout.usesCam is true.
 */
package com.mivivel.clipping.ui

import androidx.compose.runtime.Composable
import com.mivivel.clipping.MainViewModel
import com.mivivel.clipping.StyleOpts

/** Layout tools — facecam auto-detect (cam layouts only), box reset,
 *  and a fresh frame for the preview. Each is a one-shot VM call. */
@Composable
fun LayoutStepToolButtons(s: StyleOpts, vm: MainViewModel) {
    if (s.layout.usesCam) {
        // Only cam layouts have a facecam box to detect.
        GhostButton("🤖 Auto-detect cam", color = Teal) {
            vm.detectFacecam()
        }
    }
    GhostButton("Reset boxes", onClick = { vm.resetBoxes() })
    // This is the only call here with an argument: force = true is passed to loadFrame.
    GhostButton("↻ New frame", onClick = { vm.loadFrame(force = true) })
}
