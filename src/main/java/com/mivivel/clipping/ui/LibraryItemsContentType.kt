/*
 * Adapts a per-clip content-type function to the index-based form a lazy grid takes, looking up
 * items[index].
 */
package com.mivivel.clipping.ui

import com.mivivel.clipping.SavedClip

private class LibraryItemsContentType(
    private val contentType: (SavedClip) -> Any?,
    private val items: List<SavedClip>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
