/*
 * Picks a stream source, loads its live playlist through LiveHls, and reduces it to the end
 * sequence number and segment duration.
 */
package com.mivivel.clipping

import android.content.Context

/**
 * Reads the live-window playlist of a live stream and calibrates its timeline.
 *
 * Prefers the first source when it is an HLS one, otherwise the low-quality source. If loading
 * the playlist fails, the low-quality source is tried once more.
 *
 * Returns the window's end sequence number and the segment duration, or null when no playlist
 * could be read or it has no live segment template.
 */
suspend fun liveAnchorWorker(
    ctx: Context,
    info: VideoInfo,
): Pair<Long, Double>? {
    Engine.init(ctx)
    // A plain substring match on .m3u8 or hls decides, and an empty source list falls through to
    // lowSrc.
    val src = info.sources.firstOrNull()?.takeIf { it.url.contains(".m3u8") || it.url.contains("hls") }
        ?: Engine.lowSrc(info)
        ?: return null

    val window: LiveHls.Playlist? = try {
        LiveHls.load(src)
    } catch (e: Exception) {
        // When lowSrc was already the chosen source, this loads that same source again, and a
        // second failure becomes null.
        Engine.lowSrc(info)?.let { fallback -> runCatching { LiveHls.load(fallback) }.getOrNull() }
    }
    if (window == null) return null

    if (window.template == null) return null
    return window.endSq to window.segDur
}
