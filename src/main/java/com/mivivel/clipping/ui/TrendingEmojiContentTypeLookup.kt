/*
 * Turns a label content-type function into an index-based one through items[i]; the result may be
 * null.
 */
package com.mivivel.clipping.ui

internal class TrendingEmojiContentTypeLookup(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
