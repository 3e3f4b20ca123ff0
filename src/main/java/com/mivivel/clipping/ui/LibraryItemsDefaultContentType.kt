/*
 * Content-type function for library items that returns null for every clip.
 */
package com.mivivel.clipping.ui

import com.mivivel.clipping.SavedClip

private object LibraryItemsDefaultContentType : (SavedClip) -> Any? {
    override fun invoke(item: SavedClip) = null
}
