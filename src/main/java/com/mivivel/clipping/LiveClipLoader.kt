/*
 * Turns a moment into a sequence range of the live playlist and downloads that range into a cache
 * file, which is returned with the anchor offset.
 */
package com.mivivel.clipping

import android.content.Context
import java.io.File

/**
 * Fetches a clip of a live moment from the stream: [LiveHls.span] picks the segments around the
 * moment and [LiveHls.download] writes them to a `.ts` file in the cache.
 *
 * Returns null if the moment has no live anchor, there is no live source, or the playlist has no
 * live segment template.
 */
suspend fun liveClipWorker(
    m: Moment,
    ctx: Context,
    info: VideoInfo,
    q: Quality,
    onProgress: (Float, String) -> Unit,
): Engine.LiveClip? {
    m.liveSq ?: return null
    Engine.init(ctx)
    val src = Engine.liveSrc(info, q.maxSrc) ?: return null
    val window = LiveHls.load(src)
    if (window.template == null) return null

    val (startSq, endSq, anchorOff) = LiveHls.span(m, window.segDur)
    // The file is named by moment id, so repeated calls for the same moment target the same path.
    val out = File(ctx.cacheDir, "live_${m.id}.ts")

    onProgress(0f, "Grabbing the moment from the stream…")
    // Every progress report keeps the fraction at 0, and only the message text carries the
    // percentage.
    LiveHls.download(window, startSq, endSq, src.headers, out, trimMissingStart = false) { f ->
        onProgress(0f, "Grabbing the moment… ${(f * 100).toInt()}%")
    }

    return Engine.LiveClip(out, anchorOff)
}
