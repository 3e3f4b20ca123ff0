/*
 * Renders one live card in a column, with an inline ad slot 14dp below every sixth card.
 */
package com.mivivel.clipping.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import com.mivivel.clipping.LiveItem
import com.mivivel.clipping.MainViewModel

/** 트렌딩 탭: 라이브 카드 한 개 (6번째마다 인라인 광고 슬롯). */
internal class TrendingLiveCardItem(
    private val items: List<LiveItem>,
    private val vm: MainViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val live = items[i]
        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The open action is remembered per vm and live item and reused across recompositions.
            LiveCard(live, remember(vm, live) { { vm.clipLive(live) } })
            // Indexes are zero-based: i = 5, 11, 17 get an ad, so a list of fewer than six cards
            // shows none.
            if (i % 6 == 5) {
                AdSlot(AdIds.TRENDING_INLINE)
            }
        }
    }
}
