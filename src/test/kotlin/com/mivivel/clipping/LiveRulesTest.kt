/*
 * The rules the live jobs rest on: reading a live HLS window, turning a moment into segments,
 * fetching segments the stream no longer has, and the chat watcher's spike rule.
 */
package com.mivivel.clipping

import java.io.File
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveRulesTest {
    @Before fun setUp() = TestMedia.setUp()
    private val pl by lazy { LiveHls.load(StreamSrc(TestMedia.liveUrl, emptyMap())) }
    private val out = File(TestMedia.dir, "rules.ts")
    private fun fetch(from: Long, to: Long, trim: Boolean) = runBlocking { LiveHls.download(pl, from, to, emptyMap(), out, trim) {} }

    @Test fun loadReadsTheWindowAndItsTemplate() {
        assertEquals((1020L..1029L).toList(), pl.segs.map { it.sq })
        assertEquals(2.0, pl.segDur, 0.0)
        assertEquals(1030L, pl.endSq)
        assertEquals(TestMedia.url("live/sq/1005/seg.ts"), pl.urlFor(1005))
    }

    @Test fun spanCoversTheMoment() {
        assertEquals(Triple(1022L, 1024L, 2.5), LiveHls.span(Moment(1, 0, 8, liveSq = 1020, liveOff = 12.5), 5.0))
        // The moment's own segment length wins over the playlist's.
        assertEquals(Triple(1021L, 1023L, 1.0), LiveHls.span(Moment(1, 0, 4, liveSq = 1020, liveOff = 3.0, liveSeg = 2.0), 5.0))
    }

    @Test fun downloadRewindsPastTheListAndTrimsWhatIsGone() {
        // 995..999 are gone (404): trimmed, the rest rewound through the template past the listed 1020.
        assertEquals(1000L, fetch(995, 1029, true))
        assertEquals((0 until 30).sumOf { File(TestMedia.dir, "live/seg%02d.ts".format(it)).length() }, out.length())
        assertTrue(assertThrows(LiveHls.NotAvailable::class.java) { fetch(995, 1005, false) }.message!!.contains("no longer available"))
        assertThrows(LiveHls.NotAvailable::class.java) { fetch(1025, 1030, true) }
    }

    @Test fun chatSpikeNeedsHistoryAndAJump() {
        val rates = mutableListOf<Int>(); val spikes = mutableListOf<ChatSpike>(); val heard = mutableListOf<String>()
        val ticks = LinkedBlockingQueue<Int>()
        ServerSocket(6667).use { srv ->
            // Per 5 s bucket: a burst with no history yet, five quiet buckets (baseline 20/6), then 9 >= 2.5 x baseline.
            val t = thread {
                srv.accept().use { s ->
                    val rd = s.getInputStream().bufferedReader(); val w = s.getOutputStream().writer()
                    fun send(n: Int) { repeat(n) { w.write(":u$it!u@u.tmi.twitch.tv PRIVMSG #testchan :msg $it\r\n") }; w.flush() }
                    heard += rd.readLine(); heard += rd.readLine()
                    w.write("PING :tmi.twitch.tv\r\n"); send(10)
                    heard += rd.readLine()
                    for (n in listOf(2, 2, 2, 2, 2, 9)) { ticks.take(); send(n) }
                    ticks.take()
                }
            }
            runBlocking { withTimeout(60_000) { ChatWatcher.watch("TestChan", { rates += it; ticks.put(it) }, { spikes += it }) } }
            t.join()
        }
        assertTrue(heard[0].matches(Regex("NICK justinfan\\d+")))
        assertEquals(listOf("JOIN #testchan", "PONG :tmi.twitch.tv"), heard.drop(1))
        assertEquals(listOf(120, 24, 24, 24, 24, 24, 108), rates)
        assertEquals(listOf(108 to "msg 8"), spikes.map { it.rate to it.sample })
    }
}
