/*
 * Stand-in for ML Kit's InputImage on this host: the bitmap the face detector reads.
 */
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(internal val bitmap: Bitmap) {
    companion object {
        /** The app hands in upright frames only. */
        @JvmStatic fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
            require(rotationDegrees == 0) { "only upright images are served" }
            return InputImage(bitmap)
        }
    }
}
