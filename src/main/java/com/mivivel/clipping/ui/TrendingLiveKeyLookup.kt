/*
 * Passes both the index and items[i] to key, so keys can depend on position.
 */
package com.mivivel.clipping.ui

import com.mivivel.clipping.LiveItem

internal class TrendingLiveKeyLookup(
    private val key: (Int, LiveItem) -> Any,
    private val items: List<LiveItem>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
