/*
 * Stand-in for ML Kit's FaceDetection on this host: hands out OpenCV-backed face detectors.
 */
package com.google.mlkit.vision.face

object FaceDetection {
    @JvmStatic fun getClient(options: FaceDetectorOptions) = FaceDetector(options)
}
