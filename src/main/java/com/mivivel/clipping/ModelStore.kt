/*
 * Manages model files in a private models folder: checks which look complete, finds a usable one,
 * deletes, and downloads. A download follows redirects by hand, streams the body into a .part file
 * while reporting progress, then renames it into place, so a half-finished download never sits
 * under the final name.
 */
package com.mivivel.clipping

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** On-device whisper model files in the app's private storage. */
object ModelStore {
    private fun dir(ctx: Context) = File(ctx.filesDir, "models").apply { mkdirs() }

    fun file(ctx: Context, m: AiModel) = File(dir(ctx), m.file)

    fun isInstalled(ctx: Context, m: AiModel): Boolean {
        val f = file(ctx, m)
        // A file of 10 MB or less counts as not installed.
        return f.exists() && f.length() > 10_000_000
    }

    /** Any usable model already on the device, checking SMALL before BASE. */
    fun installed(ctx: Context): File? {
        val m = listOf(AiModel.SMALL, AiModel.BASE).firstOrNull { isInstalled(ctx, it) } ?: return null
        return file(ctx, m)
    }

    fun delete(ctx: Context, m: AiModel) { file(ctx, m).delete() }

    /** Download [m] with progress 0..1. */
    suspend fun download(ctx: Context, m: AiModel, onProgress: (Float) -> Unit) =
        withContext(Dispatchers.IO) {
            val out = file(ctx, m)
            // Bytes go to this side file until the whole body has arrived.
            val tmp = File(dir(ctx), m.file + ".part")
            var url = m.url
            // Follow redirects manually.
            var conn: HttpURLConnection
            var hops = 0
            while (true) {
                conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    instanceFollowRedirects = false
                    connectTimeout = 20_000
                    readTimeout = 60_000
                    // Present as a browser.
                    setRequestProperty("User-Agent", Engine.UA)
                }
                val code = conn.responseCode
                // hops++ compares before counting, so at most eight redirects are followed; a
                // ninth 3xx falls through to the non-200 check and throws.
                if (code in 300..399 && hops++ < 8) {
                    val location = conn.getHeaderField("Location") ?: break
                    url = URL(URL(url), location).toString()
                    conn.disconnect(); continue
                }
                if (code != HttpURLConnection.HTTP_OK)
                    throw RuntimeException("Download fail (HTTP $code)")
                break
            }
            // When the server sends no length, the model's listed size is used instead, e.g.
            // sizeMb 466 gives 488,636,416 bytes.
            val total = conn.contentLengthLong.takeIf { it > 0 } ?: (m.sizeMb * 1024L * 1024L)
            var done = 0L
            conn.inputStream.use { input ->
                tmp.outputStream().use { partOut ->
                    val buf = ByteArray(64 * 1024)
                    var n: Int
                    var lastReport = 0L
                    while (input.read(buf).also { n = it } >= 0) {
                        partOut.write(buf, 0, n)
                        done += n
                        // Reports after each step past 1,000,000 new bytes; the clamp covers a
                        // fallback size that was too small.
                        if (done - lastReport > 1_000_000) {
                            onProgress((done.toFloat() / total).coerceIn(0f, 1f))
                            lastReport = done
                        }
                    }
                }
            }
            // Because renaming is the last step, the final 1 is sent only after the model is
            // saved.
            if (!tmp.renameTo(out)) throw RuntimeException("Couldn't save the model")
            onProgress(1f)
        }
}
