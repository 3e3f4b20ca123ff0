/*
 * Loads a clip's thumbnail through Gallery.thumb and converts it to a Compose ImageBitmap, giving
 * null when no thumbnail comes back.
 */
package com.mivivel.clipping.ui

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.mivivel.clipping.Gallery
import com.mivivel.clipping.SavedClip

private class ClipThumbnailLoader(
    private val ctx: Context,
    private val clip: SavedClip
) {
    suspend fun load(): ImageBitmap? = Gallery.thumb(ctx, clip.uri)?.asImageBitmap()
}
