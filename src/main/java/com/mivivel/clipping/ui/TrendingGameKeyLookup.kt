/*
 * Maps an index to a game pill key by applying key to items[i].
 */
package com.mivivel.clipping.ui

internal class TrendingGameKeyLookup(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
