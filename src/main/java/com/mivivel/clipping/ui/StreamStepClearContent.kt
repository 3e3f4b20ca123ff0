/*
 * Draws a small muted Clear link. Tapping it calls vm.clearRecents, and the link has no busy or
 * enabled check.
 */
package com.mivivel.clipping.ui

import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.mivivel.clipping.MainViewModel

@Composable
internal fun StreamStepClearContent(vm: MainViewModel) {
    Text("Clear", color = Muted, fontSize = 12.sp, modifier = Modifier.clickable { vm.clearRecents() })
}
