/*
 * Counts one Twitch channel's chat over anonymous IRC in 5-second buckets and reports each bucket
 * as a per-minute rate. It flags bursts by comparing a bucket against the average of recent
 * buckets. watch runs on the IO dispatcher until its coroutine is cancelled or the server closes
 * the stream.
 */
package com.mivivel.clipping

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.Socket
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

object ChatWatcher {
    /** Anonymous Twitch IRC read; emits a ChatSpike when msgs/min jumps vs the rolling baseline. */
    suspend fun watch(
        channel: String,
        onRate: (Int) -> Unit,
        onSpike: (ChatSpike) -> Unit,
    ) = withContext(Dispatchers.IO) {
        Socket("irc.chat.twitch.tv", 6667).use { sock ->
            sock.soTimeout = 1000
            val out = OutputStreamWriter(sock.getOutputStream(), Charsets.UTF_8)
            val rd = BufferedReader(InputStreamReader(sock.getInputStream(), Charsets.UTF_8))
            out.write("NICK justinfan${(10000..99999).random()}\r\nJOIN #${channel.lowercase()}\r\n")
            out.flush()
            val history = ArrayDeque<Int>() // per-5s counts
            var bucket = 0
            var last = System.currentTimeMillis()
            var lastSpikeAt = 0L
            var sample = ""
            while (isActive) {
                val line = try { rd.readLine() } catch (e: SocketTimeoutException) { "" }
                    ?: break
                if (line.startsWith("PING")) { out.write("PONG :tmi.twitch.tv\r\n"); out.flush() }
                else if (" PRIVMSG " in line) {
                    bucket++
                    sample = line.substringAfter(" PRIVMSG ").substringAfter(':').take(60)
                }
                val now = System.currentTimeMillis()
                if (now - last >= 5000) {
                    val perMin = bucket * 12
                    onRate(perMin)
                    val baseline = if (history.isEmpty()) 0.0 else history.average()
                    // A spike needs 30s of history, at least 6 messages, 2.5x the baseline and 20s
                    // since the last spike: a baseline of 4 and a bucket of 10 fires at 120/min.
                    if (history.size >= 6 && bucket >= 6 && bucket >= baseline * 2.5 &&
                        now - lastSpikeAt > 20000
                    ) {
                        lastSpikeAt = now
                        onSpike(ChatSpike(now, perMin, sample))
                    }
                    // The bucket is added after the check, so the baseline excludes it; 24 buckets
                    // span two minutes.
                    history.addLast(bucket); if (history.size > 24) history.removeFirst()
                    bucket = 0; last = now
                }
            }
        }
    }
}
