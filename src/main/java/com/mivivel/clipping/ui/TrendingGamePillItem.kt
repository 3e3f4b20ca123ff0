/*
 * Renders the game pill at index i, selected when its label equals vm.trendGame; unlike category
 * pills, the search query has no effect.
 */
package com.mivivel.clipping.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.mivivel.clipping.MainViewModel

/** 트렌딩 탭: 게임 pill 한 개. */
internal class TrendingGamePillItem(
    private val items: List<String>,
    private val vm: MainViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val label = items[i]
        // The click lambda is remembered per vm and label, so recomposition reuses it.
        Pill(label, vm.trendGame == label, onClick = remember(vm, label) { { vm.selectTrendGame(label) } })
    }
}
