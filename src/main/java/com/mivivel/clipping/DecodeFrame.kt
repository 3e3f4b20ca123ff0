package com.mivivel.clipping

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File

// Decodes a frame image file for preview; null when it can't be decoded.
suspend fun decodeFrame(f:File):ImageBitmap? = BitmapFactory.decodeFile(f.absolutePath)?.asImageBitmap()
