/*
 * Renders the category pill at index i, highlighting it from view-model state and selecting that
 * category on click.
 */
package com.mivivel.clipping.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.mivivel.clipping.MainViewModel

/** 트렌딩 탭: 카테고리 pill 한 개. */
internal class TrendingCategoryPillItem(
    private val items: List<String>,
    private val vm: MainViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val label = items[i]
        // Any non-blank search query unselects every category pill, even the current one.
        val selected = vm.podCat == label && vm.podQuery.isBlank()
        Pill(label, selected, onClick = remember(vm, label) { { vm.selectPodCat(label) } })
    }
}
