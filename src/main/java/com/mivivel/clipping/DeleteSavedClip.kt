/*
 * Deletes the clip's uri through Gallery and returns its Boolean result.
 */
package com.mivivel.clipping

fun MainViewModel.deleteSavedClip(c: SavedClip): Boolean = Gallery.delete(ctx, c.uri)
