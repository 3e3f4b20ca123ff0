/*
 * Shows the given text in light red above a teal button. Tapping the button runs vm.updateYtDlp
 * through a method reference.
 */
package com.mivivel.clipping.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.mivivel.clipping.MainViewModel

@Composable
internal fun ColumnScope.StreamStepUpdateContent(text: String, vm: MainViewModel) {
    Text(text, color = Color(0xFFFFB4B4), fontSize = 13.sp)
    GhostButton("⟳ Update yt-dlp", onClick = vm::updateYtDlp, color = Teal)
}
