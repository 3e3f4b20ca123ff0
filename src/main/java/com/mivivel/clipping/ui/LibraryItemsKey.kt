/*
 * Turns a per-clip key function into the index-based form by looking up items[index].
 */
package com.mivivel.clipping.ui

import com.mivivel.clipping.SavedClip

private class LibraryItemsKey(
    private val key: (SavedClip) -> Any?,
    private val items: List<SavedClip>
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
