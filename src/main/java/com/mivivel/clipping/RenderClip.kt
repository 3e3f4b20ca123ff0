/*
 * Renders one moment to an output file by building an ffmpeg command and trying sources in a fixed
 * order until one succeeds: the local live window or fresh stream links first, then a yt-dlp grab
 * of the live tail, then a downloaded section for non-live moments. renderClipWorker chooses the
 * source and handles retries and progress, while buildArgs turns a source list into the command
 * line. Engine.hwBroken is shared state: once a hardware encode fails, every later attempt uses
 * libx264. Work files live in a per-moment cache directory that is cleared before the render
 * starts and deleted in finally.
 */
package com.mivivel.clipping

import android.content.Context
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import java.io.File
import java.util.concurrent.CancellationException

/**
 * Renders one clip: cut from the source → filter graph (video FX, captions, music) → encode.
 */

internal suspend fun renderClipWorker(
    context: Context,
    moment: Moment,
    opts: StyleOpts,
    words: List<CapWord>?,
    local: Engine.LiveClip?,
    onProgress: (Float, String) -> Unit,
    info: VideoInfo,
    outFile: File
) {
    // Keep per-job artifacts inside cacheDir; the directory is removed when the job ends.
    val workDir = File(context.cacheDir, "job_${moment.id}")
    // Clearing first removes leftovers from an earlier run of the same moment id, so the
    // name-prefix lookups below cannot pick up stale files.
    workDir.deleteRecursively()
    workDir.mkdirs()
    try {
        val (W, H) = outSize(opts.quality, opts.aspect)
        val dur = moment.durSec.toDouble()
        // For live moments the source already begins at the clip start, so caption timings are
        // shifted from 0 rather than from startSec.
        val srcStart = if (moment.liveBack != null) 0.0 else moment.startSec.toDouble()

        // Captions: timings shifted to the clip, then the editor's edits applied.
        val srcWords = if (words != null && opts.capLang != CapLang.OFF) {
            Captions.clipWords(words, srcStart, dur, opts.capLang == CapLang.HINGLISH)
        } else emptyList()
        val (capWords, mutes) = Captions.applyEdits(srcWords, opts)
        // A music path that points to a missing file is dropped silently and the clip renders
        // without music.
        val bg: File? = opts.musicPath?.let(::File)?.takeIf { it.exists() }

        // Source: the live window (local, full length), else fresh on-demand streams.
        val srcs: List<StreamSrc>
        val offset: Double?
        if (local != null) {
            srcs = listOf(StreamSrc(local.file.absolutePath, emptyMap()))
            // The live window's offset is passed to buildArgs as ssOffset; fresh streams get null
            // instead.
            offset = local.offset
        } else {
            onProgress(0f, "Refreshing stream link…")
            srcs = Engine.freshSources(info, opts.quality)
            offset = null
        }

        var rendered = false
        // This message is overwritten by each ffmpeg attempt and extended by download exceptions,
        // so it ends up describing the last failure.
        var err = "Stream not found"

        // With no sources, this skips straight to the download fallbacks below, and "Stream not
        // found" survives only if they also fail.
        if (srcs.isNotEmpty() && !Engine.cancelled) {
            // ⚡ A hardware-encoder failure disables the fast path for the session.
            val useHw = opts.hwEncode && !Engine.hwBroken
            onProgress(0f, if (useHw) "⚡ Fast render…" else "Cutting clip…")
            val args = buildArgs(
                bg, opts, W, H, capWords, mutes, workDir, dur,
                opts.quality, moment, outFile, srcs,
                seekMoment = moment, hw = useHw, ssOffset = offset
            )
            val (ok, e) = Engine.runFfmpeg(context, args, dur) { f ->
                onProgress(f, if (useHw) "⚡ Fast rendering…" else "Rendering…")
            }
            rendered = ok; err = e

            // Hardware encoder failed → flag it and retry this clip once with libx264.
            if (!ok && useHw && !Engine.cancelled) {
                Engine.hwBroken = true
                onProgress(0f, "Rendering with standard encoder…")
                val sw = buildArgs(
                    bg, opts, W, H, capWords, mutes, workDir, dur,
                    opts.quality, moment, outFile, srcs, seekMoment = moment, hw = false,
                    ssOffset = offset
                )
                val (ok2, e2) = Engine.runFfmpeg(context, sw, dur) { f ->
                    onProgress(f, "Rendering…")
                }
                rendered = ok2; err = e2
            }
        }

        // On-demand fallback when the live window couldn't serve the range but we know
        // a backward span: grab the tail of the live stream with yt-dlp.
        if (!rendered && !Engine.cancelled && moment.liveBack != null && local == null && moment.liveSq == null) {
            onProgress(0f, "Grabbing the last ${moment.liveBack}s of the live stream…")
            val live = File(workDir, "live.mp4")
            try {
                val req = YoutubeDLRequest(info.webpageUrl).apply {
                    addOption("--no-warnings"); addOption("--force-overwrites")
                    addOption("--live-from-start")
                    // Cap the height and fall back to the best single format.
                    addOption("-f", "b[height<=1080]/bv*[height<=1080]+ba/b")
                    // The section starts eight seconds before the backward span; for example,
                    // liveBack 60 gives "*-68-inf".
                    addOption("--download-sections", "*-${moment.liveBack + 8}-inf")
                    addOption("--merge-output-format", "mp4"); addOption("-o", live.absolutePath)
                }
                YoutubeDL.getInstance().execute(req, Engine.YTDL_PID)
            } catch (e: Exception) { err += "\n${e.message.orEmpty()}" }
            // If the exact path is absent, any file in workDir whose name starts with "live" is
            // used.
            val liveFile = if (live.exists()) live else workDir.listFiles()?.firstOrNull { it.name.startsWith("live") }
            if (liveFile != null && !Engine.cancelled) {
                val args = buildArgs(
                    bg, opts, W, H, capWords, mutes, workDir, dur,
                    opts.quality, moment, outFile, listOf(StreamSrc(liveFile.absolutePath, emptyMap())),
                    seekMoment = null, hw = opts.hwEncode && !Engine.hwBroken
                ).toMutableList()
                // Only the span actually captured: -sseof cuts from the END.
                val vi = args.indexOf("-i")
                // The flag goes in front of the first "-i", so it applies to that input and keeps
                // only its last durSec seconds; for example, 30.0 gives "-sseof -30.0".
                if (vi > 0) args.addAll(vi, listOf("-sseof", "-${moment.durSec}"))
                val (ok, e) = Engine.runFfmpeg(context, args, dur) { f -> onProgress(f, "Rendering…") }
                rendered = ok; err = e
            }
        }

        // Fallback for non-live moments: download just the section and render from it.
        if (!rendered && !Engine.cancelled && moment.liveBack == null) {
            onProgress(0f, "Fallback: downloading the section…")
            val part = File(workDir, "part.mp4")
            try { Engine.downloadSection(info.webpageUrl, moment.startSec, moment.startSec + moment.durSec, part, Engine.renderFormat(opts.quality)) }
            catch (e: Exception) { err += "\n${e.message.orEmpty()}" }
            val partFile = if (part.exists()) part else workDir.listFiles()?.firstOrNull { it.name.startsWith("part") }
            if (partFile != null && !Engine.cancelled) {
                val args = buildArgs(
                    bg, opts, W, H, capWords, mutes, workDir, dur, opts.quality, moment, outFile,
                    listOf(StreamSrc(partFile.absolutePath, emptyMap())), seekMoment = null,
                    hw = opts.hwEncode && !Engine.hwBroken
                )
                val (ok, e) = Engine.runFfmpeg(context, args, dur) { f -> onProgress(f, "Rendering…") }
                rendered = ok; err = e
            }
        }

        // Cancellation is checked before the retry and the error so that a cancelled job always
        // ends with CancellationException, while finally still removes workDir.
        if (Engine.cancelled) throw CancellationException("Cancelled")
        if (!rendered && opts.proFinish) {
            // The Pro finish failed to render — retry once with the simple finish.
            onProgress(0f, "Retrying with simple finish…")
            val fallbackOpts = opts.copy(proFinish = false)
            // Reuse the public renderClip path with the simple-finish flag flipped —
            // recursion is bounded because the retry opts.proFinish=false will skip
            // this branch the second time around.
            Engine.renderClip(context, info, moment, fallbackOpts, words, outFile, local, onProgress)
            // Returning here stops the failure of this attempt from being thrown after the
            // simple-finish retry has finished.
            return
        }
        if (!rendered) throw RuntimeException(Engine.cleanError(err))
    } finally {
        workDir.deleteRecursively()
    }
}

/** Build the full ffmpeg invocation: filter graph + maps + encode settings. */
private fun buildArgs(
    bg: File?, opts: StyleOpts, W: Int, H: Int,
    capWords: List<CapWord>, mutes: List<Pair<Double, Double>>,
    workDir: File, dur: Double, quality: Quality,
    moment: Moment, outFile: File, slots: List<StreamSrc>, seekMoment: Moment?, hw: Boolean,
    ssOffset: Double? = null
): List<String> {
    // "-progress pipe:1" writes key=value progress to stdout, and "-loglevel error" keeps stderr
    // limited to errors.
    val a = mutableListOf("-hide_banner", "-y", "-nostats", "-loglevel", "error",
        "-progress", "pipe:1")
    // Each source carries its own per-input options; no global -ss windowing here.
    slots.forEach { a += Engine.inputArgs(it, seekMoment, moment.durSec, ssOffset) }
    // ffmpeg numbers inputs from zero in the order they are added, so music added after two source
    // inputs becomes input 2.
    val musicInput = slots.size                  // the music input follows the source inputs

    // With more than one source, audio is taken from the second input and video is left to the
    // filter graph.
    val srcAudio = if (slots.size > 1) "1:a" else "0:a"
    // "-stream_loop -1" repeats the music without end, and the "-t" option on the output caps the
    // total length.
    val extraAudio = bg?.let { a += listOf("-stream_loop", "-1", "-i", it.absolutePath); "${musicInput}:a" }

    val f = Filters.build(opts, W, H, capWords, mutes, workDir, dur, srcAudio, extraAudio)
    a += listOf("-filter_complex", f.graph, "-map", "[vout]")
    // The trailing "?" makes the audio map optional, so a source with no audio track does not fail
    // the encode.
    a += f.audioOut?.let { listOf("-map", it) } ?: listOf("-map", "$srcAudio?")

    // Both encoders use a GOP of twice the frame rate, for example a keyframe every 60 frames at
    // 30 fps.
    if (hw) {
        // ⚡ Android MediaCodec hardware encoder.
        a += listOf("-c:v", "h264_mediacodec", "-b:v", quality.maxrate,
            "-r", quality.fps.toString(), "-g", (quality.fps * 2).toString())
    } else {
        a += listOf("-c:v", "libx264", "-preset", quality.preset, "-crf", quality.crf.toString(),
            "-threads", "0", "-profile:v", "high", "-r", quality.fps.toString(),
            "-g", (quality.fps * 2).toString(),
            "-maxrate", quality.maxrate,
            "-bufsize", (quality.maxrate.removeSuffix("M").toInt() * 2).toString() + "M")
    }
    a += listOf("-c:a", "aac", "-b:a", "192k", "-ar", "48000", "-ac", "2",
        "-movflags", "+faststart", "-t", moment.durSec.toString(), outFile.absolutePath)
    return a
}
