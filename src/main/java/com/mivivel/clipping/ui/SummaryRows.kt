/*
 * Shows two tappable summary rows, stream and clips, with a 1.dp divider between them; each row
 * switches vm to the screen where that value is edited.
 */
package com.mivivel.clipping.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mivivel.clipping.MainViewModel
import com.mivivel.clipping.Screen
import com.mivivel.clipping.fmtTime

@Composable
internal fun ColumnScope.SummaryRows(vm: MainViewModel) {
    // When vm.info is null, the row shows an empty title but can still be tapped.
    SummaryRow("Stream", vm.info?.title ?: "") { vm.screen = Screen.LINK }
    Box(Modifier.fillMaxWidth().height(1.dp).background(Line))
    // Sums durSec over every moment; for example, moments of 30 and 90 give 120, which goes to
    // fmtTime.
    val total = vm.moments.sumOf { it.durSec }
    SummaryRow("Clips", "${vm.moments.size} clip · ${fmtTime(total)} total") { vm.screen = Screen.MOMENTS }
}
