/*
 * Engine drives the clipping pipeline. yt-dlp, run through youtubedl-android, returns metadata
 * JSON, which is parsed into VideoInfo and StreamSrc values. A bundled ffmpeg binary is then
 * started as a child process to measure loudness and to render. The public suspend entry points
 * move onto Dispatchers.IO and hand off to worker functions. Two pieces of state are shared: the
 * cancelled flag and the current process in proc. Every yt-dlp request is tagged with one id, so
 * cancel() can stop whichever request or ffmpeg process is running.
 */
package com.mivivel.clipping

import android.content.Context
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import java.io.File
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.log10
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/** Media pipeline built on yt-dlp and ffmpeg. */
object Engine {

    // Cancellation of the whole pipeline
    @Volatile var cancelled = false
    /**
     * Holds the ffmpeg process last started by pcmLoudness or runFfmpeg so that cancel() can
     * destroy it; each of those functions sets it back to null when its process ends.
     */
    @Volatile private var proc: Process? = null
    /**
     * Passed as the process id to every yt-dlp execute call, so destroyProcessById in cancel()
     * reaches whichever request is active.
     */
    internal const val YTDL_PID = "ryu-ytdl"

    /** Mobile Chrome user agent, used when a stream brings no User-Agent header of its own. */
    const val UA = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) " +
        "Chrome/124.0 Mobile Safari/537.36"

    @Volatile internal var hwBroken = false

    /** Initializes once; later calls return immediately. */
    @Volatile private var ready = false
    /**
     * Serializes init so that concurrent callers cannot run initWorker twice.
     */
    private val initLock = Mutex()

    suspend fun init(ctx: Context) {
        // Callers wait on the lock; `ready` is set only after initialization completes.
        initLock.withLock {
            // A caller that waited on the lock while another finished initialization sees ready
            // and returns here.
            if (ready) return
            withContext(Dispatchers.IO) { initWorker(ctx) }
            // Set only after initWorker returns; if it throws, ready stays false and the next init
            // call tries again.
            ready = true
        }
    }

    suspend fun updateYtDlp(ctx: Context): String = withContext(Dispatchers.IO) { updateYtDlpWorker(ctx) }

    /**
     * Sets the flag first so the read loops that poll cancelled stop. It then kills the current
     * ffmpeg process and the tagged yt-dlp request, and any exception from the latter is ignored.
     */
    fun cancel() {
        cancelled = true
        proc?.destroy()
        try {
            YoutubeDL.getInstance().destroyProcessById(YTDL_PID)
        } catch (e: Exception) {
        }
    }

    // ── yt-dlp output handling ────────────────────────────────────────────
    internal fun ytJson(url: String, format: String): JSONObject {
        // Asks for one JSON document describing the single resolved item, including the URLs
        // picked by the format selector.
        val req = YoutubeDLRequest(url).apply {
            addOption("--dump-single-json")
            addOption("--no-playlist")
            addOption("--no-warnings")
            addOption("-f", format)
        }
        val out = YoutubeDL.getInstance().execute(req, YTDL_PID).out
        // Any text that comes before the first '{' in yt-dlp's output is dropped, and the rest is
        // parsed as the JSON object.
        val s = out.indexOf('{')
        require(s >= 0) { "yt-dlp returned no info" }
        return JSONObject(out.substring(s))
    }

    suspend fun fetchInfo(ctx: Context, url: String): VideoInfo = withContext(Dispatchers.IO) { fetchInfoWorker(ctx, url) }

    /**
     * Builds a VideoInfo, substituting defaults for missing fields: title "Video", null duration
     * and thumbnail, the given url as webpageUrl, and an empty heatmap or subtitle map.
     */
    internal fun parseInfo(j: JSONObject, url: String): VideoInfo {
        val heat = ArrayList<HeatPoint>()
        j.optJSONArray("heatmap")?.let { a ->
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                // optDouble yields NaN for a missing key, so incomplete heatmap entries carry NaN
                // values.
                heat.add(HeatPoint(o.optDouble("start_time"), o.optDouble("end_time"), o.optDouble("value")))
            }
        }
        val subs = LinkedHashMap<String, String>()
        // Manual subtitles are read before automatic captions; because a language already in the
        // map is skipped, a manual track wins when both exist for the same language.
        for (key in listOf("subtitles", "automatic_captions")) {
            j.optJSONObject(key)?.let { obj ->
                val keys = obj.keys()
                while (keys.hasNext()) {
                    val lang = keys.next()
                    if (subs.containsKey(lang)) continue
                    obj.optJSONArray(lang)?.let { arr ->
                        for (k in 0 until arr.length()) {
                            val fmt = arr.getJSONObject(k)
                            // Only the first json3 format of each language is kept; languages with
                            // no json3 format are left out entirely.
                            if (fmt.optString("ext") == "json3") {
                                subs[lang] = fmt.optString("url")
                                break
                            }
                        }
                    }
                }
            }
        }
        // A missing, zero or negative duration becomes null; for example, 95.7 becomes 95 through
        // toInt truncation.
        val duration = j.optDouble("duration", -1.0)
        return VideoInfo(
            title = j.optString("title", "Video"),
            durationSec = if (duration > 0) duration.toInt() else null,
            thumbnail = j.optString("thumbnail").ifBlank { null },
            isLive = j.optBoolean("is_live", false),
            heatmap = heat,
            captionTracks = subs,
            webpageUrl = j.optString("webpage_url").ifBlank { url },
            sources = parseSources(j),
            extractor = j.optString("extractor_key", j.optString("extractor", "")),
            channel = j.optString("channel").ifBlank { j.optString("uploader").ifBlank { j.optString("uploader_id") } }
        )
    }

    /**
     * When yt-dlp picked separate streams, requested_formats yields one source per stream, in
     * listed order; otherwise the top-level url is used, and the list is empty when neither is
     * present.
     */
    internal fun parseSources(j: JSONObject): List<StreamSrc> {
        val out = ArrayList<StreamSrc>()
        val rf = j.optJSONArray("requested_formats")
        if (rf != null && rf.length() > 0) {
            for (i in 0 until rf.length()) out.add(src(rf.getJSONObject(i)))
        } else {
            if (j.optString("url").isNotBlank()) out.add(src(j))
        }
        return out
    }

    private fun src(o: JSONObject): StreamSrc {
        val headers = LinkedHashMap<String, String>()
        o.optJSONObject("http_headers")?.let { h ->
            val keys = h.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                headers[k] = h.optString(k)
            }
        }
        // Header names and values are copied as strings, so they can be replayed as ffmpeg input
        // options in inputArgs.
        return StreamSrc(o.optString("url"), headers)
    }

    /**
     * Re-resolves the stream URLs at render quality. If the result is empty or any exception
     * occurs, the sources already stored in info are returned.
     */
    internal fun freshSources(info: VideoInfo, q: Quality): List<StreamSrc> =
        try {
            val s = parseSources(ytJson(info.webpageUrl, renderFormat(q)))
            if (s.isEmpty()) info.sources else s
        } catch (e: Exception) { info.sources }

    /** Preview stream format: at most 720p, H.264 with m4a audio preferred. */
    internal const val PREVIEW_FORMAT =
        "bv*[height<=720][vcodec^=avc1]+ba[ext=m4a]/" +
        "bv*[height<=720]+ba/b[height<=720]/b"

    /** Render source format, capped at the quality's maximum source height. */
    internal fun renderFormat(q: Quality): String {
        val m = q.maxSrc
        // For maxSrc 1080 the selectors are tried in this order: best video up to 1080p with m4a
        // audio, then with any audio, then the best combined stream up to 1080p, then the best
        // format of any height.
        return "bv*[height<=$m]+ba[ext=m4a]/bv*[height<=$m]+ba/b[height<=$m]/b"
    }

    /** Flat yt-dlp listing for [url]. */
    suspend fun flatJson(ctx: Context, url: String, n: Int): JSONObject =
        withContext(Dispatchers.IO) { flatJsonWorker(ctx, url, n) }

    // ── Auto-detection ────────────────────────────────────────────────────
    suspend fun loudness(ctx: Context, info: VideoInfo, onProgress: (Float) -> Unit): FloatArray? =
        withContext(Dispatchers.IO) { loudnessWorker(info, ctx, onProgress) }

    /** Pipe mono 4 kHz PCM from ffmpeg and return its per-second RMS level in dB. */
    internal fun pcmLoudness(ctx: Context, input: List<String>, total: Int, onProgress: (Float) -> Unit): FloatArray? {
        // The selected input is decoded to audio only, downmixed to mono, resampled to 4000 Hz and
        // written to stdout as raw signed 16-bit little-endian samples.
        val args = buildList {
            add("-hide_banner"); add("-nostats"); add("-loglevel"); add("error")
            addAll(input)
            addAll(listOf("-vn", "-ac", "1", "-ar", "4000", "-f", "s16le", "pipe:1"))
        }
        val b = ProcessBuilder(listOf(File(ctx.applicationInfo.nativeLibraryDir, "libffmpeg.so").absolutePath) + args)
        // The ffmpeg binary loads its shared libraries from the package directories found by
        // libDirs.
        b.environment()["LD_LIBRARY_PATH"] = libDirs(ctx)
        b.environment()["TMPDIR"] = ctx.cacheDir.absolutePath
        b.redirectErrorStream(false)
        val process = b.start()
        proc = process
        // Stderr is drained on its own thread so ffmpeg never stalls on a full pipe; the text is
        // discarded.
        Thread {
            try {
                process.errorStream.readBytes()
            } catch (e: Exception) {
            }
        }.start()
        // Holds one level per second of audio, with room for total + 1 seconds.
        val out = FloatArray(total + 1)
        var filled = 0
        try {
            val stream = process.inputStream.buffered(65536)
            val buf = ByteArray(8000)          // 1 s at 4 kHz mono s16le
            while (filled <= total) {
                var read = 0
                // Keeps reading until a full second (8000 bytes) is buffered; at end of stream the
                // last block may be shorter.
                while (read < buf.size) {
                    val n = stream.read(buf, read, buf.size - read)
                    if (n < 0) break
                    read += n
                }
                // Fewer than two bytes is not even one sample, so the scan ends there.
                if (read < 2) break
                var sum = 0.0
                var i = 0
                while (i + 1 < read) {
                    // Rebuilds each sample from a masked low byte and a shifted high byte; toShort
                    // restores the sign, so bytes 0x00 then 0x80 give -32768.
                    val s = ((buf[i].toInt() and 0xFF) or (buf[i + 1].toInt() shl 8)).toShort().toDouble()
                    sum += s * s
                    i += 2
                }
                // The floor of 1.0 keeps log10 finite, so digital silence gives about -90.3 dB. An
                // RMS of 3276.8 gives -20 dB, and full scale (32768) gives 0 dB.
                val rms = sqrt(sum / (read / 2)).coerceAtLeast(1.0)
                out[filled++] = (20 * log10(rms / 32768.0)).toFloat()
                // Progress is reported once every 30 seconds of audio read, as seconds read over
                // total, clamped to 0..1.
                if (filled % 30 == 0) onProgress((filled.toFloat() / total).coerceIn(0f, 1f))
                if (cancelled) break
            }
        } catch (e: Exception) {
        }
        process.destroy()
        proc = null
        // Fewer than 20 measured seconds returns null; otherwise the array is trimmed to the
        // seconds actually read.
        return if (filled >= 20) out.copyOf(filled) else null
    }

    /** The live HLS source, at ≤[maxH] if the link has one. */
    internal fun liveSrc(info: VideoInfo, maxH: Int): StreamSrc? = try {
        // Tries an HLS stream within maxH, then any HLS stream, then a video-only HLS stream; any
        // failure yields null.
        parseSources(
            ytJson(info.webpageUrl, "b[protocol*=m3u8][height<=$maxH]/b[protocol*=m3u8]/bv*[protocol*=m3u8]")
        ).firstOrNull()
    } catch (e: Exception) { null }

    /** The lowest HLS rendition, preferably one with audio. */
    internal fun lowSrc(info: VideoInfo): StreamSrc? = try {
        // Prefers the lowest-quality HLS format that has audio, falling back to the lowest HLS
        // format of any kind.
        parseSources(
            ytJson(info.webpageUrl, "worst[protocol*=m3u8][acodec!=none]/worst[protocol*=m3u8]")
        ).firstOrNull()
    } catch (e: Exception) { null }

    /** Live-edge anchor of [info]'s HLS stream. */
    suspend fun liveAnchor(ctx: Context, info: VideoInfo): Pair<Long, Double>? =
        withContext(Dispatchers.IO) { liveAnchorWorker(ctx, info) }

    suspend fun liveScan(
        ctx: Context, info: VideoInfo, windowSec: Int, onProgress: (Float, String) -> Unit
    ): LiveScan? = withContext(Dispatchers.IO) { liveScanWorker(ctx, info, windowSec, onProgress) }

    suspend fun liveClip(
        ctx: Context, info: VideoInfo, m: Moment, q: Quality, onProgress: (Float, String) -> Unit
    ): LiveClip? = withContext(Dispatchers.IO) { liveClipWorker(m, ctx, info, q, onProgress) }

    class LiveScan(val startSq: Long, val segDur: Double, val loud: FloatArray)
    class LiveClip(val file: File, val offset: Double)

    /** Caption words for [lang]. */
    suspend fun fetchWords(info: VideoInfo, lang: String): List<CapWord>? =
        withContext(Dispatchers.IO) { fetchWordsWorker(info, lang) }

    /**
     * For example, 12.5 becomes "12.500", with three decimals whatever the device locale.
     */
    private fun formatSeconds(d: Double): String {
        // Locale.US keeps '.' as the decimal separator
        return String.format(Locale.US, "%.3f", d)
    }

    /** Per-source ffmpeg input args: reconnect options and headers for HTTP sources, then a start point
     *  from [ss], the moment's live offset (`-live_start_index`, 2 s segments for Twitch, 5 s otherwise)
     *  or its start time. */
    internal fun inputArgs(s: StreamSrc, m: Moment?, dur: Int, ss: Double? = null): List<String> {
        val a = ArrayList<String>()
        // Reconnect and header options apply only to URLs starting with "http", a check that also
        // covers https.
        if (s.url.startsWith("http")) {
            a.addAll(listOf("-reconnect", "1", "-reconnect_streamed", "1", "-reconnect_delay_max", "5"))
            // The User-Agent lookup ignores case; when the source has none, UA is sent instead.
            val ua = s.headers.entries.find { it.key.equals("User-Agent", true) }?.value ?: UA
            a.addAll(listOf("-user_agent", ua))
            // All other headers are joined into one -headers value made of "Name: value\r\n"
            // lines.
            val rest = s.headers.filterKeys { !it.equals("User-Agent", true) }
                .entries.joinToString("") { "${it.key}: ${it.value}\r\n" }
            if (rest.isNotEmpty()) a.addAll(listOf("-headers", rest))
        }
        when {
            // An explicit ss takes priority over the moment. A value of 0.01 or less adds no seek,
            // and the live offset and start time are then not used either.
            ss != null -> if (ss > 0.01) a.addAll(listOf("-ss", formatSeconds(ss)))
            m != null && m.liveBack != null -> {
                val segLen = if (s.url.contains("ttvnw") || s.url.contains("twitch")) 2.0 else 5.0
                // For liveBack 13 on a Twitch URL, ceil(13 / 2) + 1 = 8, giving -live_start_index
                // -8; on other URLs, ceil(13 / 5) + 1 = 4.
                val back = ceil(m.liveBack / segLen).toInt() + 1
                a.addAll(listOf("-live_start_index", "-$back"))
            }
            m != null && m.startSec > 0 -> a.addAll(listOf("-ss", formatSeconds(m.startSec.toDouble())))
        }
        // Because -t and any -ss come before -i, ffmpeg applies them to this input rather than to
        // the output.
        a.addAll(listOf("-t", "$dur", "-i", s.url))
        return a
    }

    /** One decoded frame at [atSec] seconds. */
    suspend fun grabFrame(ctx: Context, info: VideoInfo, atSec: Int): File? =
        withContext(Dispatchers.IO) { grabFrameWorker(ctx, info, atSec) }

    /** Caption words for moment [m]; [onMsg] receives status messages. */
    suspend fun aiWords(ctx: Context, info: VideoInfo, m: Moment, lang: String,
                        local: LiveClip? = null, onMsg: (String) -> Unit): List<CapWord>? =
        withContext(Dispatchers.IO) { aiWordsWorker(ctx, onMsg, m, local, info, lang) }

    // ── Rendering ─────────────────────────────────────────────────────────
    suspend fun renderClip(
        ctx: Context, info: VideoInfo, m: Moment, o: StyleOpts, words: List<CapWord>?,
        outFile: File, local: LiveClip? = null, onProgress: (Float, String) -> Unit
    ): Unit = withContext(Dispatchers.IO) { renderClipWorker(ctx, m, o, words, local, onProgress, info, outFile) }

    fun cleanError(raw: String): String {
        // URLs are replaced with a placeholder before the most telling line is picked.
        val s = raw.replace(Regex("https?://\\S+"), "<link>")
        val lines = s.lines().map { it.trim() }.filter { it.isNotEmpty() }
        // Picks the last line that mentions an error keyword, otherwise the last non-empty line,
        // otherwise "Unknown error".
        val pick = lines.findLast { it.contains(Regex("(?i)error|forbidden|denied|403|404|410|not found|invalid|unable|failed|expired|private|unavailable")) }
            ?: lines.lastOrNull() ?: "Unknown error"
        // The checks run in order and the first match wins, so text containing both 403 and
        // expired gets the blocked-request hint.
        val hint = when {
            s.contains(Regex("(?i)403|forbidden|denied")) ->
                " — the stream blocked the request. Tap Settings → Update yt-dlp and try again."
            s.contains(Regex("(?i)410|expired")) ->
                " — the stream link expired. Load the link again."
            s.contains(Regex("(?i)private|unavailable|members")) ->
                " — this video is private or unavailable."
            s.contains(Regex("(?i)h264_mediacodec|encoder")) ->
                " — turn off Fast render in More options."
            else -> ""
        }
        // The chosen line is cut to 160 characters before the hint is appended.
        return (pick.take(160) + hint).trim()
    }

    /** Download the [s]–[e] second range of [url] into an MP4 at [out]. */
    internal fun downloadSection(url: String, s: Int, e: Int, out: File, format: String) {
        val req = YoutubeDLRequest(url).apply {
            addOption("--no-playlist"); addOption("--no-warnings")
            addOption("--force-overwrites")
            addOption("-f", format)
            // The "*start-end" spec asks yt-dlp to download only that time range in seconds, for
            // example "*30-90".
            addOption("--download-sections", "*$s-$e")
            addOption("--merge-output-format", "mp4")
            addOption("-o", out.absolutePath)
        }
        YoutubeDL.getInstance().execute(req, YTDL_PID)
    }

    // ── Internals ─────────────────────────────────────────────────────────
    private fun libDirs(ctx: Context): String {
        // The ffmpeg and python packages' usr/lib dirs; if neither exists, any usr/lib found
        // within six levels of noBackupFilesDir.
        val base = File(ctx.noBackupFilesDir, "youtubedl-android/packages")
        // Only these two package library directories are looked for first; the slower directory
        // walk runs only when neither exists.
        val libs = listOf("ffmpeg", "python")
            .map { File(base, "$it/usr/lib") }
            .filter { it.isDirectory }
            .ifEmpty {
                // Matches any directory named lib whose parent is named usr, within six levels of
                // noBackupFilesDir.
                ctx.noBackupFilesDir.walkTopDown().maxDepth(6)
                    .filter { it.isDirectory && it.name == "lib" && it.parentFile?.name == "usr" }
                    .toList()
            }
        return libs.joinToString(":") { it.absolutePath }
    }

    /**
     * Runs ffmpeg with the given arguments and blocks until it exits. It returns whether the exit
     * code was 0, together with the recent stderr text for cleanError.
     */
    internal fun runFfmpeg(ctx: Context, args: List<String>, dur: Double, onP: (Float) -> Unit): Pair<Boolean, String> {
        val b = ProcessBuilder(listOf(File(ctx.applicationInfo.nativeLibraryDir, "libffmpeg.so").absolutePath) + args)
        b.environment()["LD_LIBRARY_PATH"] = libDirs(ctx)
        b.environment()["TMPDIR"] = ctx.cacheDir.absolutePath
        b.environment()["HOME"] = ctx.filesDir.absolutePath
        // Point OpenSSL at the bundled CA bundle.
        val ca = File(ctx.noBackupFilesDir, "youtubedl-android/packages/python/usr/etc/tls/cert.pem")
        if (ca.exists()) b.environment()["SSL_CERT_FILE"] = ca.absolutePath
        val p = b.start()
        proc = p
        val err = StringBuilder()
        val t = Thread {
            try {
                // Once the buffer passes 8000 characters its first 4000 are dropped, so only
                // recent output is kept. The lock is needed because the buffer is read from
                // another thread after the join.
                p.errorStream.bufferedReader().forEachLine { synchronized(err) { err.append(it).append('\n'); if (err.length > 8000) err.delete(0, 4000) } }
            } catch (e: Exception) {
            }
        }
        t.start()
        try {
            p.inputStream.bufferedReader().forEachLine { line ->
                if (line.startsWith("out_time_us=") || line.startsWith("out_time_ms=")) {
                    val v = line.substringAfter('=').trim().toLongOrNull()
                    // Both keys are treated as microseconds. For example, 15000000 with dur 30
                    // reports 0.5; with dur at 0 or below, no progress is reported.
                    if (v != null && dur > 0) onP((v / 1_000_000.0 / dur).toFloat().coerceIn(0f, 1f))
                }
            }
        } catch (e: Exception) {
        }
        // The stderr reader gets at most two seconds to finish after exit, so a stuck reader
        // cannot block the return.
        val code = p.waitFor(); t.join(2000); proc = null
        return (code == 0) to synchronized(err) { err.toString() }
    }
}
