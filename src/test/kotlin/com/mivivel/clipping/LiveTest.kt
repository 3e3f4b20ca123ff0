/*
 * From the moments step of a live link: clips of the last seconds anchored on the DVR window, Live
 * Auto Clip over the window's loudness, a live moment rendered from its segments, and the Twitch
 * chat watcher whose spike becomes a live clip.
 */
package com.mivivel.clipping

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.mivivel.clipping.ui.Sponsor
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.math.ceil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var vm: MainViewModel
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** The live link loaded through a share, reported live (as yt-dlp does for a real stream). */
    private fun open(tweak: (VideoInfo) -> VideoInfo): ActivityScenario<MainActivity> {
        val (s, m) = openMain(rule, TestMedia.liveUrl)
        vm = m
        rule.runOnIdle { vm.info = tweak(vm.info!!.copy(isLive = true)) }
        return s
    }
    private fun click(text: String) = rule.onAllNodesWithText(text)[0].performScrollTo().performClick()

    @Test fun liveClipsAutoClipAndRender() = open { it }.use {
        click("Last 30s")
        TestMedia.waitFor(60) { vm.moments.singleOrNull()?.liveSq != null }
        // The window ends at sq 1030 with 2 s segments: 15 segments back, nothing to skip.
        assertEquals(Moment(0, 0, 30, liveBack = 30, liveSq = 1015, liveOff = 0.0, liveSeg = 2.0), vm.moments.single().copy(id = 0))
        // Made 60 s long, it ends where it did: the last 60 s, segments 1000..1029.
        rule.runOnIdle { vm.updateMoment(vm.moments.single().id, dur = 60) }
        assertEquals(Triple(1000L, 1029L, 0.0), LiveHls.span(vm.moments.single(), 2.0))

        click("10 min"); click("15s"); click("Auto Clip")
        TestMedia.waitFor(120) { !vm.autoRunning && vm.autoMsg.isNotEmpty() }
        assertEquals("Found 3 hype moments in the last 1 min of the stream", vm.autoMsg)
        val auto = vm.moments.filter { it.score != null }
        assertEquals(listOf(1000L), auto.map { it.liveSq }.distinct())
        val top = auto.maxBy { it.score!! }
        assertTrue(top.liveOff in 31.0..40.0 && top.durSec == 15)

        rule.runOnIdle {
            vm.moments.retainAll { it == top }
            vm.style = vm.style.copy(quality = Quality.FAST, capLang = CapLang.OFF)
            Sponsor.markAsked(app)
        }
        click("Next: Layout"); click("Watch & export")
        TestMedia.waitFor(180) { !vm.rendering && vm.jobs.isNotEmpty() }
        val job = vm.jobs.single()
        assertEquals(JobState.DONE, job.state)
        val f = File(TestMedia.dir, "live-render.mp4")
        app.contentResolver.openInputStream(job.uri!!)!!.use { i -> f.outputStream().use { i.copyTo(it) } }
        // Padded to the 20 s pcmLoudness needs; the stream's loud 40..46 s must sit where the moment put it.
        val loud = Engine.pcmLoudness(app, listOf("-i", f.path, "-af", "apad=whole_dur=20"), 20) {}!!
        val at = (40 - top.liveOff).toInt()
        assertTrue((0 until 15).all { if (it in at + 1..at + 4) loud[it] > -25 else it in at - 1..at + 7 || loud[it] < -35 })
    }

    @Test fun chatWatcherSpikeBecomesALiveClip() = ServerSocket(6667).use { srv ->
        val closed = CountDownLatch(1)
        thread {
            srv.accept().use { s ->
                thread { s.getInputStream().readAllBytes(); closed.countDown() }
                val w = s.getOutputStream().writer(); val t0 = System.currentTimeMillis(); var i = 0
                // Two messages a second for 32 s (six buckets of history), then twenty a second.
                runCatching {
                    while (closed.count > 0) {
                        w.write(":u!u@u.tmi.twitch.tv PRIVMSG #teststreamer :hype ${i++}\r\n"); w.flush()
                        Thread.sleep(if (System.currentTimeMillis() - t0 < 32_000) 500 else 50)
                    }
                }
            }
        }
        open { it.copy(webpageUrl = "https://www.twitch.tv/TestStreamer", extractor = "Twitch") }.use {
            click("💬 Chat watcher")
            TestMedia.waitFor(15) { vm.chatRate > 0 && rule.onAllNodesWithText("${vm.chatRate} messages / min").fetchSemanticsNodes().isNotEmpty() }
            TestMedia.waitFor(60) { vm.spikes.isNotEmpty() }
            rule.onNodeWithText("📈 ${vm.spikes[0].rate} / min").assertExists()
            click("Clip")
            TestMedia.waitFor(60) { vm.moments.singleOrNull()?.liveSq != null }
            val m = vm.moments.single()
            assertTrue(m.liveBack!! in 25..27)
            assertEquals(1030 - ceil(m.liveBack!! / 2.0).toLong(), m.liveSq)
            click("💬 Chat watcher")
            assertTrue(!vm.chatOn && closed.await(5, TimeUnit.SECONDS))
        }
    }
}
