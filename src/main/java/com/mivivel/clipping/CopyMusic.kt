/*
 * Each call overwrites the same music_bg file, and the file is returned even when the input stream
 * opened as null.
 */
package com.mivivel.clipping

import android.net.Uri

// Copy picked music into app-private storage ("music_bg"); null on failure.
suspend fun MainViewModel.copyMusic(uri: Uri): java.io.File? = try {
    val out = java.io.File(ctx.filesDir, "music_bg")
    ctx.contentResolver.openInputStream(uri)?.use { inp ->
        out.outputStream().use { inp.copyTo(it) }
    }
    out
} catch (e: Exception) {
    null
}
