/*
 * Exposes a native transcription call; reading available loads the library once, and must happen
 * before transcribe.
 */
package com.mivivel.clipping

object Whisper {
    val available: Boolean by lazy {
        try { System.loadLibrary("ryuwhisper"); true } catch (_: Throwable) { false }
    }

    @JvmStatic
    external fun transcribe(model: String, pcm: FloatArray, lang: String, threads: Int): ByteArray?
}
