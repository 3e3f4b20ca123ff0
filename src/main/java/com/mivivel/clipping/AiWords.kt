/*
 * Turns a clip's audio into timed caption words, or returns null if any step fails: no model, no
 * native engine, ffmpeg fails, transcription throws, the JSON is bad, or no spoken words remain.
 * Audio goes from ffmpeg into a temporary raw file, then into a float array for Whisper, and its
 * JSON word list becomes CapWord entries.
 */
package com.mivivel.clipping

import android.content.Context
import java.io.File
import org.json.JSONArray

/**
 * Local AI captions: decodes the clip audio to 16 kHz mono f32, runs it through
 * on-device Whisper, and returns word timings in seconds (offset by the clip start
 * unless the moment is a live look-back).
 */
suspend fun aiWordsWorker(ctx: Context, onMsg: (String) -> Unit, m: Moment, local: Engine.LiveClip?, info: VideoInfo, lang: String): List<CapWord>? {
    val model = ModelStore.installed(ctx) ?: return null
    if (!Whisper.available) return null
    onMsg("AI captions: extracting audio…")
    // Deleting any earlier file first means the exists() check below only reflects this run.
    val pcm = File(ctx.cacheDir, "pcm_${m.id}.raw"); pcm.delete()
    val srcArgs: List<String> = if (local != null)
        Engine.inputArgs(StreamSrc(local.file.absolutePath, emptyMap()), null, m.durSec, local.offset)
    else {
        val src = Engine.freshSources(info, Quality.FAST).lastOrNull() ?: return null
        Engine.inputArgs(src, m, m.durSec)
    }
    val args = listOf("-hide_banner", "-y", "-loglevel", "error") + srcArgs +
            listOf("-vn", "-ac", "1", "-ar", "16000", "-f", "f32le", pcm.absolutePath)
    if (!Engine.runFfmpeg(ctx, args, 0.0) {}.first || !pcm.exists()) return null
    val bytes = pcm.readBytes(); pcm.delete()
    // f32le uses four bytes per sample, so any trailing partial sample is dropped, and the
    // little-endian order matches that format.
    val samples = FloatArray(bytes.size / 4)
    java.nio.ByteBuffer.wrap(bytes).order(java.nio.ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(samples)
    onMsg("Generating AI captions on your phone…")
    // For example, 8 cores give 6 threads and 1 core gives 2.
    val threads = Runtime.getRuntime().availableProcessors().coerceIn(2, 6)
    val json = try { String(Whisper.transcribe(model.absolutePath, samples, lang.ifBlank { "auto" }, threads) ?: return null) }
    catch (e: Throwable) { return null }
    val arr = try { JSONArray(json) } catch (e: Exception) { return null }
    val srcStart = if (m.liveBack != null) 0.0 else m.startSec.toDouble()
    val out = ArrayList<CapWord>()
    for (i in 0 until arr.length()) {
        val o = arr.getJSONObject(i)
        val w = o.optString("w").trim()
        // Skip empty tokens and bracketed non-speech markers
        if (w.isEmpty() || w.startsWith("[") || w.startsWith("(")) continue
        // t0 is divided by 100 to get seconds, so t0 250 with startSec 30 gives 32.5.
        out += CapWord(o.optLong("t0") / 100.0 + srcStart, w)
    }
    return out.ifEmpty { null }
}
