/*
 * Stand-in for youtubedl-android's FFmpeg on this host: init puts libffmpeg.so, a link to Debian's
 * ffmpeg, in the app's native library dir, where installing the APK would have put it.
 */
package com.yausername.ffmpeg

import android.content.Context
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths

class FFmpeg private constructor() {
    fun init(ctx: Context) {
        val ai = ctx.applicationInfo
        // Robolectric installs no native code, so the app has no native library dir: it gets
        // <dataDir>/lib, the path that older devices link to an installed app's libraries.
        if (ai.nativeLibraryDir == null) ai.nativeLibraryDir = File(ai.dataDir, "lib").path
        val so = File(ai.nativeLibraryDir, "libffmpeg.so").toPath()
        Files.createDirectories(so.parent)
        Files.deleteIfExists(so)
        Files.createSymbolicLink(so, Paths.get("/usr/bin/ffmpeg"))
    }

    companion object {
        private val instance = FFmpeg()
        @JvmStatic fun getInstance() = instance
    }
}
