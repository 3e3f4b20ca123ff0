/*
 * Local inputs for the tests: media made by ffmpeg at test time and served over http://127.0.0.1
 * (with byte ranges, so ffmpeg can seek): a clip behind a watch page that names its title and
 * length, and a live HLS window whose segment URLs carry their sq numbers; plus what each test's
 * fresh application needs from the host.
 */
package com.mivivel.clipping

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.yausername.ffmpeg.FFmpeg
import device.providers.media.MediaProvider
import java.io.File
import java.net.InetSocketAddress
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

object TestMedia {
    val dir = File(System.getProperty("buildDir", "target"), "test-media").apply { mkdirs() }

    /** 20 s of test picture and a quiet tone with a loud burst from 12 to 16 s. */
    val clip: File by lazy { make("clip.mp4", 20, 12, 16, "-movflags", "+faststart") }

    /** The live stream: 2 s segments sq 1000..1029, loud from 40 to 46 s; the window lists the last 10. */
    private val segs: List<File> by lazy {
        val src = make("live.mp4", 60, 40, 46)
        File(dir, "live").apply { mkdirs() }
        ffmpeg("-i", src.path, "-c", "copy", "-f", "segment", "-segment_time", "2", File(dir, "live/seg%02d.ts").path)
        (0 until 30).map { File(dir, "live/seg%02d.ts".format(it)) }
    }
    const val FIRST_SQ = 1000L

    val server: HttpServer by lazy {
        segs
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> ex.use { serve(it) } }
            start()
        }
    }
    fun url(path: String) = "http://127.0.0.1:${server.address.port}/$path"
    /** The clip's page: yt-dlp's generic extractor reads its title and length from the JSON-LD. */
    val watchUrl get() = url("watch")
    val liveUrl get() = url("live/index.m3u8")
    const val TITLE = "Test clip"

    /**
     * A fresh app process, as on a device: the device's media provider, libffmpeg.so where an
     * installed APK would have it, and no state left in statics by an earlier test in this JVM
     * (Engine's cancel flag; the lifecycle library's factory, which keeps the first Application).
     */
    fun setUp() {
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        FFmpeg.getInstance().init(ApplicationProvider.getApplicationContext())
        Engine.cancelled = false
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    /** Runs the main looper (the view model's coroutines) until [cond] holds. */
    fun waitFor(sec: Int = 120, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + sec * 1000L
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper(); Thread.sleep(20)
        }
    }

    private fun serve(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/")
        if (path == "watch") {
            val ld = "{\"@context\":\"https://schema.org\",\"@type\":\"VideoObject\",\"name\":\"$TITLE\"," +
                "\"duration\":\"PT20S\",\"uploadDate\":\"2026-01-01\",\"contentUrl\":\"${url(clip.name)}\"}"
            val body = "<html><head><title>$TITLE</title><script type=\"application/ld+json\">$ld</script></head></html>".toByteArray()
            ex.responseHeaders.add("Content-Type", "text/html")
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.write(body); return
        }
        if (path == "live/index.m3u8") {
            val body = buildString {
                append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:${FIRST_SQ + 20}\n")
                for (sq in FIRST_SQ + 20 until FIRST_SQ + 30) append("#EXTINF:2.000,\n/live/sq/$sq/seg.ts\n")
            }.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/vnd.apple.mpegurl")
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.write(body); return
        }
        val sq = Regex("live/sq/(\\d+)/seg.ts").matchEntire(path)?.groupValues?.get(1)?.toLong()
        val f = if (sq != null) segs.getOrNull((sq - FIRST_SQ).toInt()) else File(dir, path).takeIf { it.isFile }
        if (f == null) { ex.sendResponseHeaders(404, -1); return }
        val bytes = f.readBytes()
        val range = Regex("bytes=(\\d+)-(\\d*)").find(ex.requestHeaders.getFirst("Range") ?: "")
        ex.responseHeaders.add("Content-Type", if (f.name.endsWith(".ts")) "video/mp2t" else "video/mp4")
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        if (range == null) { ex.sendResponseHeaders(200, bytes.size.toLong()); ex.responseBody.write(bytes); return }
        val a = range.groupValues[1].toInt()
        val b = range.groupValues[2].toIntOrNull()?.coerceAtMost(bytes.size - 1) ?: (bytes.size - 1)
        ex.responseHeaders.add("Content-Range", "bytes $a-$b/${bytes.size}")
        ex.sendResponseHeaders(206, (b - a + 1).toLong()); ex.responseBody.write(bytes, a, b - a + 1)
    }

    private fun make(name: String, sec: Int, loudFrom: Int, loudTo: Int, vararg extra: String): File {
        val out = File(dir, name)
        if (!out.exists()) ffmpeg(
            "-f", "lavfi", "-i", "testsrc2=size=640x360:rate=30", "-f", "lavfi", "-i", "sine=frequency=440",
            "-af", "volume='if(between(t,$loudFrom,$loudTo),1,0.02)':eval=frame", "-t", "$sec",
            "-c:v", "libx264", "-g", "60", "-keyint_min", "60", "-sc_threshold", "0", "-pix_fmt", "yuv420p",
            "-c:a", "aac", *extra, out.path,
        )
        return out
    }

    fun ffmpeg(vararg args: String) {
        val p = ProcessBuilder(listOf("ffmpeg", "-y", "-loglevel", "error") + args).redirectErrorStream(true).start()
        val log = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { "ffmpeg failed: $log" }
    }
}
