/*
 * Renders one category pill with a prefixed label, using the same selection rule and click action
 * as the plain category pill.
 */
package com.mivivel.clipping.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.mivivel.clipping.MainViewModel

/** 트렌딩 탭: 🎙 접두어가 붙은 카테고리 pill 한 개. */
internal class TrendingEmojiPillItem(
    private val items: List<String>,
    private val vm: MainViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val label = items[i]
        // The prefix is only for display; the selection check and the click handler use the bare
        // label, which must equal vm.podCat to highlight.
        val labelText = "🎙 $label"
        val selected = vm.podCat == label && vm.podQuery.isBlank()
        Pill(labelText, selected, onClick = remember(vm, label) { { vm.selectPodCat(label) } })
    }
}
