/*
 * Downloads the newest part of a live window into a scratch folder, measures its loudness, and
 * returns the curve with the sequence number where the download began.
 */
package com.mivivel.clipping

import android.content.Context
import java.io.File
import kotlin.math.ceil

/**
 * Hype-scans a live/premiere stream's recent window.
 *
 * Downloads the last [windowSec] seconds of the live window into a temporary `.ts` file and runs
 * [Engine.pcmLoudness] over it. The working folder is removed afterwards in every case.
 *
 * Returns null if there is no source, the playlist has no live segment template, or no loudness
 * curve could be computed.
 */
suspend fun liveScanWorker(
    ctx: Context,
    info: VideoInfo,
    windowSec: Int,
    onProgress: (Float, String) -> Unit,
): Engine.LiveScan? {
    Engine.init(ctx)
    val src = Engine.lowSrc(info) ?: return null
    val window = LiveHls.load(src)
    if (window.template == null) return null

    // This rounds up: windowSec 60 with segDur 4.0 gives 15 segments, while segDur 7.0 gives
    // ceil(8.57) = 9.
    val wantSegs = ceil(windowSec / window.segDur).toLong()
    // Any folder left over from an earlier run is wiped before it is reused.
    val work = File(ctx.cacheDir, "livescan").apply { deleteRecursively(); mkdirs() }
    val ts = File(work, "scan.ts")
    try {
        onProgress(0f, "Rewinding the stream…")
        // The start returned by download is used below and in the result, not the requested endSq
        // - wantSegs. Downloading fills 0 to 0.7 of the progress and listening fills the remaining
        // 0.3.
        val startSq =
            LiveHls.download(window, window.endSq - wantSegs, window.endSq - 1, src.headers, ts, trimMissingStart = true) { f ->
                onProgress(f * 0.7f, "Rewinding the stream… ${(f * 100).toInt()}%")
            }
        // These are the seconds actually fetched: endSq 100, startSq 85 and segDur 4.0 give 60.
        val streamedSec = ((window.endSq - startSq) * window.segDur).toInt()

        val loud = Engine.pcmLoudness(ctx, listOf("-i", ts.absolutePath), streamedSec) { f ->
            onProgress(0.7f + f * 0.3f, "Listening for hype moments… ${(f * 100).toInt()}%")
        } ?: return null
        return Engine.LiveScan(startSq, window.segDur, loud)
    } finally {
        work.deleteRecursively()
    }
}
