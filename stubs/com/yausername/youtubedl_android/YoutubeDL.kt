/*
 * Stand-in for youtubedl-android's YoutubeDL on this host: runs Debian's yt-dlp with a request's
 * options and URL, keeping each running process under its id so destroyProcessById can stop it.
 */
package com.yausername.youtubedl_android

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class YoutubeDL private constructor() {
    enum class UpdateChannel { STABLE }
    enum class UpdateStatus { DONE, ALREADY_UP_TO_DATE }

    private val procs = ConcurrentHashMap<String, Process>()

    /** Nothing to unpack: yt-dlp is installed on the host. */
    fun init(ctx: Context) {}

    /** Returns yt-dlp's stdout; a non-zero exit throws with its stderr. */
    fun execute(request: YoutubeDLRequest, processId: String? = null): YoutubeDLResponse =
        ytDlp(request.args + request.url, processId)

    private fun ytDlp(args: List<String>, processId: String?): YoutubeDLResponse {
        val p = ProcessBuilder(listOf("yt-dlp") + args).start()
        if (processId != null) procs[processId] = p
        try {
            var err = ""
            val t = thread { err = p.errorStream.bufferedReader().readText() }
            val out = p.inputStream.bufferedReader().readText()
            val code = p.waitFor(); t.join()
            if (code != 0) throw YoutubeDLException(err.ifBlank { "yt-dlp exited with code $code" })
            return YoutubeDLResponse(out)
        } finally {
            if (processId != null) procs.remove(processId, p)
        }
    }

    /** Stops the process running under [id] and any it started (ffmpeg for sections). */
    fun destroyProcessById(id: String): Boolean {
        val p = procs.remove(id) ?: return false
        p.descendants().forEach { it.destroy() }
        p.destroy()
        return true
    }

    /** Asks `yt-dlp -U`; Debian's package may refuse or fail to check, which throws. */
    fun updateYoutubeDL(ctx: Context, channel: UpdateChannel): UpdateStatus {
        val out = ytDlp(listOf("-U"), null).out
        return if (out.contains("up to date", true)) UpdateStatus.ALREADY_UP_TO_DATE else UpdateStatus.DONE
    }

    companion object {
        private val instance = YoutubeDL()
        @JvmStatic fun getInstance() = instance
    }
}

class YoutubeDLResponse(val out: String)

class YoutubeDLException(message: String) : Exception(message)
