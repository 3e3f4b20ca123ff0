/*
 * Shows a bold Cancel link in the danger color only while a fetch is busy. Tapping it calls
 * vm.cancelFetch.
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
internal fun StreamStepCancelContent(vm: MainViewModel) {
    // Nothing is drawn when vm.busy is false, so the link disappears as soon as the fetch ends.
    if (vm.busy) Text(
        "Cancel", color = Danger, fontSize = 13.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.clickable { vm.cancelFetch() },
    )
}
