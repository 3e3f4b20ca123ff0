/*
 * Fetches a live HLS media playlist, numbers its segments and stitches a chosen sequence range
 * into one file. load parses the manifest into a Playlist whose urlFor can build addresses for
 * sequences no longer listed, using a template taken from the newest segment's sq parameter. span
 * turns a Moment into a sequence range plus an offset, and download fetches that range in parallel
 * through get. Each segment is written to a temporary folder, and the parts are joined after the
 * init segment. Engine.cancelled is checked per segment, and NotAvailable marks content the stream
 * no longer serves.
 */
package com.mivivel.clipping

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

// Rewind for live HLS streams: reads the manifest's segments (sq -> url, duration, template) and, for a
// marked range, downloads the covering segments and joins them into a file. Fails if the segments
// are no longer available on the stream.
object LiveHls {

    /** Segment available on the stream: sequence number, duration, address. */
    data class Seg(val sq: Long, val dur: Double, val url: String)

    /**
     * segDur is the typical segment length, and template is a URL with "{SQ}" where the sequence
     * number goes.
     */
    data class Playlist(val segs: List<Seg>, val segDur: Double, val mapUrl: String?, val template: String?) {
        /**
         * One past the newest listed sequence; an empty list gives 1.
         */
        val endSq get() = (segs.lastOrNull()?.sq ?: 0L) + 1
        /**
         * Prefers a listed URL and otherwise fills the template, e.g. ".../sq/{SQ}/..." with 1205
         * gives ".../sq/1205/..."; null when neither applies.
         */
        fun urlFor(sq: Long): String? = segs.firstOrNull { it.sq == sq }?.url
            ?: template?.replace("{SQ}", sq.toString())
    }

    class NotAvailable(msg: String) : Exception(msg)

    /**
     * Makes up to three attempts, waiting 400, 800 and 1200 ms after each failed one, then
     * rethrows the last error; NotAvailable escapes at once.
     */
    fun get(url: String, headers: Map<String, String>, timeout: Int = 20000): ByteArray {
        var last: Exception? = null
        repeat(3) { attempt ->
            try {
                val c = URL(url).openConnection() as HttpURLConnection
                c.connectTimeout = timeout; c.readTimeout = timeout; c.instanceFollowRedirects = true
                // The User-Agent is always sent; a default one is used when the headers have none.
                val ua = headers.entries.firstOrNull { it.key.equals("User-Agent", true) }?.value
                    ?: Engine.UA
                c.setRequestProperty("User-Agent", ua)
                // User-Agent is matched case-insensitively here so that it is not set twice.
                for ((k, v) in headers) {
                    if (!k.equals("User-Agent", true)) c.setRequestProperty(k, v)
                }
                val code = c.responseCode
                // An error answer's connection is closed, so a failed attempt holds no socket.
                if (code !in 200..299) c.disconnect()
                // 4xx - the segment is gone, no retry. Other errors are retried.
                if (code in 400..499) throw NotAvailable("HTTP $code")
                if (code !in 200..299) throw RuntimeException("HTTP $code")
                // The whole body is held in memory.
                return c.inputStream.use { it.readBytes() }
            } catch (e: NotAvailable) {
                throw e
            } catch (e: Exception) { last = e }
            Thread.sleep(400L * (attempt + 1))
        }
        throw last ?: RuntimeException("Download failed")
    }

    /**
     * Group 1 keeps the separator, such as "/sq/" or "&sq=", so the digits in group 2 can be
     * swapped for "{SQ}".
     */
    private val SQ = Regex("([/&?]sq[/=])(\\d+)")

    fun load(src: StreamSrc): Playlist {
        val text = String(get(src.url, src.headers))
        val mpl = URL(src.url)
        val segs = ArrayList<Pair<Double, String>>()
        // pending carries the last #EXTINF duration to the next URI line; -1 means none was seen.
        var seqStart = 0L; var targetDur = 0.0; var initUri: String? = null; var pending = -1.0
        for (raw in text.lineSequence()) {
            val l = raw.trim(); if (l.isEmpty()) continue
            when {
                l.startsWith("#EXT-X-TARGETDURATION:") -> targetDur = l.substringAfter(':').toDoubleOrNull() ?: 0.0
                l.startsWith("#EXT-X-MEDIA-SEQUENCE:") -> seqStart = l.substringAfter(':').trim().toLongOrNull() ?: 0
                l.startsWith("#EXT-X-MAP:") -> Regex("URI=\"([^\"]+)\"").find(l)?.let { initUri = URL(mpl, it.groupValues[1]).toString() }
                l.startsWith("#EXTINF:") -> pending = l.substringAfter(':').substringBefore(',').toDoubleOrNull() ?: 0.0
                // URIs are resolved against the playlist URL, and a missing or non-positive
                // #EXTINF falls back to the target duration.
                !l.startsWith("#") -> { segs.add((if (pending > 0) pending else targetDur) to URL(mpl, l).toString()); pending = -1.0 }
            }
        }
        if (segs.isEmpty()) throw IllegalArgumentException("Live playlist is empty")
        val numbered = segs.mapIndexed { i, (d, u) ->
            val sq = SQ.find(u)?.groupValues?.get(2)?.toLongOrNull() ?: (seqStart + i)
            Seg(sq, d, u)
        }
        // Segment length = the median duration, else the target duration, else 5 s.
        val median = numbered.map { it.dur }.sorted().let { it[it.size / 2] }
        val dur = median.takeIf { it > 0.2 } ?: targetDur.takeIf { it > 0 } ?: 5.0
        val tpl = numbered.last().url.let { u ->
            if (SQ.containsMatchIn(u)) SQ.replace(u) { m -> m.groupValues[1] + "{SQ}" } else null
        }
        return Playlist(numbered, dur, initUri, tpl)
    }

    /** Downloads segments fromSq..toSq into out (init segment first). Returns the first sq actually written. */
    suspend fun download(
        pl: Playlist, fromSq: Long, toSq: Long, headers: Map<String, String>,
        out: File, trimMissingStart: Boolean, onProgress: (Float) -> Unit,
    ): Long = coroutineScope {
        // Cleared first so parts from an earlier run cannot be joined.
        val partsDir = File(out.parentFile, "${out.nameWithoutExtension}_segs").apply { deleteRecursively(); mkdirs() }
        val sqs = (fromSq..toSq).toList()
        // At most six segment downloads run at once.
        val sem = Semaphore(6)
        var done = 0
        val parts = sqs.map { sq ->
            async(Dispatchers.IO) {
                sem.withPermit {
                    // A cancelled or unaddressable sequence becomes a missing part without
                    // counting toward progress.
                    if (Engine.cancelled) return@async null
                    val url = pl.urlFor(sq) ?: return@async null
                    val f = File(partsDir, "$sq.seg")
                    // Any download or write error, including NotAvailable, turns into a missing
                    // part.
                    val ok = runCatching { f.writeBytes(get(url, headers)) }.isSuccess
                    // done is shared by all the coroutines, so it is updated under a lock.
                    synchronized(LiveHls) { done++; onProgress(done.toFloat() / sqs.size) }
                    if (ok) f else null
                }
            }
        }.awaitAll()
        // Without trimMissingStart every segment must be present; otherwise only the part after the last missing one is kept.
        val start = if (trimMissingStart) {
            val lastMiss = parts.indexOfLast { it == null }
            if (lastMiss == parts.size - 1) {
                partsDir.deleteRecursively(); throw NotAvailable("Newest segment missing")
            }
            // Example: parts [f, null, f, f] give lastMiss 1, so joining starts at index 2.
            lastMiss + 1
        } else {
            if (parts.any { it == null }) {
                partsDir.deleteRecursively()
                throw NotAvailable("Part of this moment is no longer available on the stream")
            }
            0
        }
        // Join: init segment, then the segments from start on.
        out.outputStream().buffered().use { o ->
            pl.mapUrl?.let { o.write(get(it, headers)) }
            for (i in start until parts.size) parts[i]!!.inputStream().use { it.copyTo(o) }
        }
        partsDir.deleteRecursively()
        // Reached only for an empty range (fromSq > toSq), where start 0 equals the size 0.
        if (start == parts.size) throw NotAvailable("Stream rewind is not available")
        // first sq actually written
        fromSq + start
    }

    /** Moment --> sequence range (start..end incl., offSec in the first segment). */
    fun span(m: Moment, playlistSegDur: Double): Triple<Long, Long, Double> {
        // The Moment's own segment length wins when it is positive.
        val segDur = if (m.liveSeg > 0) m.liveSeg else playlistSegDur
        // Example: liveOff 12.5 and segDur 5 give floor 2, so seqA = liveSq + 2 and offSec = 2.5;
        // with durSec 8, n = ceil(10.5 / 5) = 3, so the range ends at seqA + 2. A null liveSq
        // throws.
        val seqA = m.liveSq!! + Math.floor(m.liveOff / segDur).toLong()
        val offSec = m.liveOff - Math.floor(m.liveOff / segDur) * segDur
        val n = Math.ceil(( m.durSec + offSec) / segDur).toLong().coerceAtLeast(1)
        return Triple(seqA, seqA + n - 1, offSec)
    }
}
