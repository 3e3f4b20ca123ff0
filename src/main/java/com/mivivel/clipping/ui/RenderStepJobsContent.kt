/*
 * Shows one row per render job, plus a note that the user may leave the app while rendering is
 * active.
 */
package com.mivivel.clipping.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.mivivel.clipping.MainViewModel

@Composable
internal fun ColumnScope.RenderStepJobsContent(vm: MainViewModel) {
    // shareCaption() is called again for each job, so every row gets the view model's current
    // caption.
    vm.jobs.forEach { JobRow(it, vm.shareCaption()) }
    if (vm.rendering) Text("You can leave the app — we'll notify you when your clips are ready.", color = Muted, fontSize = 12.sp)
}
