/*
 * Loads an image file as a Compose bitmap and yields null if decoding fails.
 */
package com.mivivel.clipping

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File

fun decodeFacecam(f: File): ImageBitmap? =
    BitmapFactory.decodeFile(f.absolutePath)?.asImageBitmap()
