/*
 * Runs ffmpeg on the first source to write one JPEG frame into the cache.
 */
package com.mivivel.clipping

import android.content.Context
import java.io.File

/** Single-frame ffmpeg grab → JPEG File, or null on failure. */
suspend fun grabFrameWorker(ctx: Context, info: VideoInfo, atSec: Int): File? {
    Engine.init(ctx)
    // The name is fixed, so each call overwrites the last grab; deleting first keeps a stale frame
    // from passing the checks below.
    val out = File(ctx.cacheDir, "frame.jpg").apply { delete() }
    val src = info.sources.firstOrNull() ?: return null
    val m = Moment(0L, atSec, 2)
    val args = listOf("-hide_banner", "-y", "-loglevel", "error") +
            Engine.inputArgs(src, if (info.isLive) null else m, 2) +
            listOf("-frames:v", "1", "-q:v", "3", out.absolutePath)
    val (ok, _) = Engine.runFfmpeg(ctx, args, 0.0) {}
    return if (ok && out.exists() && out.length() > 0) out else null
}
