/*
 * Decodes a frame image, runs ML Kit face detection on it and turns the chosen face into a crop
 * rectangle in 0–1 fractions of the frame. It scores faces, sizes and places a box around the
 * winner, snaps it to nearby edges and clamps it inside the frame; any decode, detection or empty
 * result yields null.
 */
package com.mivivel.clipping

import android.graphics.BitmapFactory
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import java.io.File

object FaceFinder {

    /** 프레임에서 얼굴을 찾아 그 주변 영역을 정규화 좌표(x, y, 너비, 높이)로 돌려준다. 실패 시 null. */
    fun find(frame: File): CamRect? {
        val bmp = BitmapFactory.decodeFile(frame.absolutePath) ?: return null
        val opts = FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
            .setMinFaceSize(0.03f)   // 상대 크기 기준
            .build()
        val detector = FaceDetection.getClient(opts)
        try {
            // Tasks.await blocks the calling thread until detection completes.
            val faces = Tasks.await(detector.process(InputImage.fromBitmap(bmp, 0)))
            if (faces.isEmpty()) return null
            val w = bmp.width.toFloat(); val h = bmp.height.toFloat()
            // 면적에 중심에서 벗어난 정도에 따른 가중치를 곱해 가장 점수가 높은 얼굴을 고른다
            val face = faces.maxByOrNull { f ->
                val dx = (f.boundingBox.exactCenterX() / w - 0.5f).let { kotlin.math.abs(it) }
                val dy = (f.boundingBox.exactCenterY() / h - 0.5f).let { kotlin.math.abs(it) }
                // Score is area times (0.5 + 2 × larger axis offset): a centered face gets 0.5,
                // one centered at an edge gets 1.5.
                val centerBonus = 0.5f + maxOf(dx, dy) * 2f
                (f.boundingBox.width() * f.boundingBox.height()) * centerBonus
            } ?: return null
            val fb = face.boundingBox
            val fw = fb.width() / w
            val fh = fb.height() / h

            // Example: a face 0.1 wide gives spanW 0.34, so a centered face gives rx = 0.5 − 0.17
            // = 0.33.
            val spanW = (fw * 3.4f).coerceIn(0.10f, 0.60f)
            val spanH = (fh * 3.0f).coerceIn(0.12f, 0.70f)

            val fcx = fb.exactCenterX() / w
            val fcy = fb.exactCenterY() / h
            var rx = fcx - spanW * 0.5f
            var ry = fcy - spanH * 0.45f
            // Within 0.06 of an edge, the box moves flush to that edge.
            fun snap(v: Float, size: Float): Float = if (v < 0.06f) 0f else if (v + size > 0.94f) 1f - size else v
            rx = snap(rx, spanW); ry = snap(ry, spanH)
            rx = rx.coerceIn(0f, 1f - spanW)
            ry = ry.coerceIn(0f, 1f - spanH)
            val rw = spanW.coerceAtMost(1f - rx)
            val rh = spanH.coerceAtMost(1f - ry)
            return CamRect(rx, ry, rw, rh)
        } catch (_: Exception) {
            return null    // 검출 실패 시 null
        } finally {
            // Closes the detector and frees the bitmap on every path, including early returns.
            detector.close()
            bmp.recycle()
        }
    }

}
