/*
 * Stand-in for ML Kit's Face on this host: where a face was found, in the image's pixels.
 */
package com.google.mlkit.vision.face

import android.graphics.Rect

class Face internal constructor(val boundingBox: Rect)
