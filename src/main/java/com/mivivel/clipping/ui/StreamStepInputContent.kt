/*
 * Builds the URL entry step: a one-line field bound to vm.url, a Paste/Clear button beside it, a
 * hint line and a load button. The keyboard Go action and the load button both call vm.fetchInfo,
 * so pressing Go and tapping the button start the same fetch.
 */
package com.mivivel.clipping.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivivel.clipping.MainViewModel

@Composable
internal fun ColumnScope.StreamStepInputContent(
    vm: MainViewModel,
    clipboard: ClipboardManager,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The field takes the remaining row width through weight(1f). Each keystroke writes
        // straight into vm.url, which the button beside it and the load button read back to choose
        // their label and enabled state.
        OutlinedTextField(
            value = vm.url, onValueChange = { vm.url = it },
            modifier = Modifier.weight(1f),
            placeholder = { Text("https://youtube.com/watch?v=… or twitch.tv/…") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
            keyboardActions = KeyboardActions(onGo = { vm.fetchInfo() }),
            singleLine = true, shape = RoundedCornerShape(14.dp), colors = fieldColors(),
        )
        // The spacer keeps a fixed gap between the field and the button.
        Spacer(Modifier.width(8.dp))
        // Empty field pastes the trimmed clipboard text; otherwise the field is cleared.
        GhostButton(if (vm.url.isEmpty()) "Paste" else "Clear", onClick = {
            if (vm.url.isEmpty()) clipboard.getText()?.text?.trim()?.let { vm.url = it } else vm.url = ""
        })
    }
    Text("Live or ended streams · YouTube or Twitch · or share a link to the app", color = Muted, fontSize = 12.sp)
    // Disabled for blank or whitespace-only URLs and while vm.busy is true. The same busy flag
    // also drives the loading indicator.
    GradientButton(
        "Load stream →", onClick = vm::fetchInfo,
        enabled = vm.url.isNotBlank() && !vm.busy, loading = vm.busy,
    )
}
