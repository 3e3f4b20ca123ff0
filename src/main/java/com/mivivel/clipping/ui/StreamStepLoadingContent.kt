/*
 * Shows the loading step list. The current status text appears under it only while the fetch is
 * busy and the status is non-empty.
 */
package com.mivivel.clipping.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.mivivel.clipping.MainViewModel

@Composable
internal fun ColumnScope.StreamStepLoadingContent(vm: MainViewModel) {
    LoadingSteps(steps = vm.loadSteps)
    if (vm.busy && vm.status.isNotEmpty())
        Text(vm.status, color = Muted, fontSize = 12.sp)
}
