/*
 * Draws one ClipRow for each moment in vm.moments, in list order.
 */
package com.mivivel.clipping.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.mivivel.clipping.MainViewModel

@Composable
internal fun ColumnScope.ClipRowsSection(vm: MainViewModel) {
    // Row numbers start at 1, so the first moment shows as 1; an empty list draws nothing.
    vm.moments.forEachIndexed { i, m -> ClipRow(vm, m, i + 1) }
}
