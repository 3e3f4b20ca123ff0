/*
 * Maps an index to a game pill content type through items[i]; the result may be null.
 */
package com.mivivel.clipping.ui

internal class TrendingGameContentTypeLookup(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
