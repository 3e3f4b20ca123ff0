/*
 * Turns a label key function into an index key by reading items[i].
 */
package com.mivivel.clipping.ui

internal class TrendingEmojiKeyLookup(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
