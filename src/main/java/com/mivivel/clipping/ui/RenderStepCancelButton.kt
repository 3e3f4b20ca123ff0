/*
 * Shows a Cancel text in the danger color only while vm.rendering is true. Tapping it calls
 * vm.cancelRender.
 */
package com.mivivel.clipping.ui

import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.mivivel.clipping.MainViewModel

@Composable
fun RenderStepCancelButton(vm: MainViewModel) {
    // When not rendering, nothing is emitted, so this slot takes no space.
    if (vm.rendering) {
        Text("Cancel", color = Danger, fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.clickable { vm.cancelRender() })
    }
}
