/*
 * Sets up the shared yt-dlp and FFmpeg instances, giving both the application context taken from
 * the passed context.
 */
package com.mivivel.clipping

import android.content.Context
import com.yausername.ffmpeg.FFmpeg
import com.yausername.youtubedl_android.YoutubeDL

/** Initialises yt-dlp and FFmpeg with the application context. */
suspend fun initWorker(ctx: Context) {
    YoutubeDL.getInstance().init(ctx.applicationContext)
    FFmpeg.getInstance().init(ctx.applicationContext)
}
