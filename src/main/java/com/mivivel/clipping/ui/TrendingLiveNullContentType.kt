/*
 * Returns null for every card, yet reads items[i], so a bad index still throws.
 */
package com.mivivel.clipping.ui

import com.mivivel.clipping.LiveItem

/** 트렌딩 탭: 라이브 카드 contentType (항상 null). */
internal class TrendingLiveNullContentType(private val items: List<LiveItem>) : (Int) -> Nothing? {
    override fun invoke(i: Int): Nothing? { items[i]; return null }
}
