/*
 * Initialises the engine, has yt-dlp resolve the link with a format chain that falls back step by
 * step, and parses the result.
 */
package com.mivivel.clipping

import android.content.Context

/** yt-dlp extraction of a pasted link → VideoInfo, preferring avc1 video up to 720p with m4a audio. */
suspend fun fetchInfoWorker(ctx: Context, url: String): VideoInfo {
    Engine.init(ctx)
    val json = Engine.ytJson(url, Engine.PREVIEW_FORMAT)
    return Engine.parseInfo(json, url)
}
