/*
 * Flips a Boolean the caller holds in a MutableState. The open or closed value therefore outlives
 * this composable, and the caller decides what it reveals.
 */
package com.mivivel.clipping.ui

import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** "+ Show / – Hide" toggle for the extra options. */
@Composable
fun LayoutStepMoreToggle(more: MutableState<Boolean>) {
    // Reading more.value here makes the label recompose after each flip.
    Text(
        if (more.value) "– Hide" else "+ Show",
        modifier = Modifier.clickable { more.value = !more.value },
        color = Teal, fontSize = 13.sp, fontWeight = FontWeight.Bold,
    )
}
