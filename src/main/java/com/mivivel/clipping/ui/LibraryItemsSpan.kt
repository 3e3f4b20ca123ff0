/*
 * Adapts a per-clip span function to the grid's index-based span callback, looking up
 * items[index].
 */
package com.mivivel.clipping.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.mivivel.clipping.SavedClip

private class LibraryItemsSpan(
    private val span: (LazyGridItemSpanScope, SavedClip) -> GridItemSpan,
    private val items: List<SavedClip>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The scope is passed through unchanged so the span function can still read values such as
     * maxLineSpan.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
