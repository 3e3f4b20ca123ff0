/*
 * Stand-in for ML Kit's FaceDetectorOptions on this host: the smallest face to report, as a
 * fraction of the image's width.
 */
package com.google.mlkit.vision.face

class FaceDetectorOptions private constructor(internal val minFaceSize: Float) {
    class Builder {
        private var minFaceSize = 0.1f

        /** One cascade setting serves every mode. */
        fun setPerformanceMode(mode: Int) = this

        fun setMinFaceSize(size: Float) = apply { minFaceSize = size }

        fun build() = FaceDetectorOptions(minFaceSize)
    }

    companion object {
        const val PERFORMANCE_MODE_ACCURATE = 2
    }
}
