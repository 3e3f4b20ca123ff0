/*
 * Stand-in for ML Kit's FaceDetector on this host: finds frontal faces with OpenCV's Haar cascade
 * (Debian's opencv-data) on the bitmap's pixels, and answers with a finished play-services Task.
 */
package com.google.mlkit.vision.face

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable
import nu.pattern.OpenCV
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfRect
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import org.opencv.objdetect.CascadeClassifier

class FaceDetector internal constructor(private val options: FaceDetectorOptions) : Closeable {
    private val cascade = CascadeClassifier(CASCADE)

    fun process(image: InputImage): Task<List<Face>> =
        try { Tasks.forResult(detect(image.bitmap)) } catch (e: Exception) { Tasks.forException(e) }

    private fun detect(bmp: Bitmap): List<Face> {
        val w = bmp.width; val h = bmp.height
        val px = IntArray(w * h).also { bmp.getPixels(it, 0, w, 0, 0, w, h) }
        val gray = Mat(h, w, CvType.CV_8UC1)
        gray.put(0, 0, ByteArray(px.size) { i ->
            val c = px[i]
            ((299 * (c shr 16 and 255) + 587 * (c shr 8 and 255) + 114 * (c and 255)) / 1000).toByte()
        })
        Imgproc.equalizeHist(gray, gray)
        val found = MatOfRect()
        val min = (options.minFaceSize * w).toDouble()
        cascade.detectMultiScale(gray, found, 1.1, 5, 0, Size(min, min), Size())
        gray.release()
        return found.toArray().map { Face(Rect(it.x, it.y, it.x + it.width, it.y + it.height)) }
    }

    /** The cascade's native memory goes with the detector. */
    override fun close() {}

    companion object {
        private const val CASCADE = "/usr/share/opencv4/haarcascades/haarcascade_frontalface_default.xml"

        // Runs once per class loader, the one a native library is bound to; Robolectric's
        // sandbox loads these classes in a loader of its own.
        init { OpenCV.loadLocally() }
    }
}
