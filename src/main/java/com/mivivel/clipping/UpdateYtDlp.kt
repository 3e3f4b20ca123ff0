/*
 * Initialises Engine, updates yt-dlp from the stable channel, and returns a readable status or
 * failure message instead of throwing.
 */
package com.mivivel.clipping

import android.content.Context
import com.yausername.youtubedl_android.YoutubeDL

/** Force-update yt-dlp at runtime. */
suspend fun updateYtDlpWorker(ctx: Context): String = try {
    Engine.init(ctx)
    val st = YoutubeDL.getInstance().updateYoutubeDL(ctx.applicationContext, YoutubeDL.UpdateChannel.STABLE)
    "yt-dlp update: $st"
} catch (e: Exception) { "Update fail: ${e.message}" }
