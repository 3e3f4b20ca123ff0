/*
 * Through MainActivity: "Watch & export" renders every clip (hook, watermark, progress bar, static
 * captions from the video's caption track), saves it to the gallery with its metadata and posts the
 * "clips ready" notice; Cancel stops a render and New clip starts over; with an AI model installed
 * and the AI source, each clip's audio is transcribed first.
 */
package com.mivivel.clipping

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.mivivel.clipping.LayoutStepTest.Companion.openLayoutStep
import com.mivivel.clipping.ui.Sponsor
import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Each test drives the layout step of MainActivity and then the render. The render runs on a
 * paused main looper that render() below steps by hand.
 */
@RunWith(RobolectricTestRunner::class)
class RenderTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var vm: MainViewModel
    private val app get() = vm.ctx  // the application the app runs with
    private val fast = StyleOpts(quality = Quality.FAST, layout = Layout.GAME, capLang = CapLang.OFF)

    /**
     * Opens the layout step with one clip at each given start second. The info tweak and the style
     * are applied before the screen is used. The scenario is returned and vm is kept for the
     * checks.
     */
    private fun open(style: StyleOpts, vararg starts: Int, tweak: (VideoInfo) -> VideoInfo = { it }) =
        rule.openLayoutStep(TestMedia.watchUrl, *starts) { it.info = tweak(it.info!!); it.style = style }.also { vm = it.second }.first
    private fun click(text: String) = rule.tapText(text)

    /** Runs the main looper a task at a time while the render lasts, noting every "clip: message" shown. */
    private fun render(): Set<String> {
        rule.waitForIdle()
        val seen = LinkedHashSet<String>()
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 300_000
        // Steps the looper one task at a time while the render lasts. Sleeping when the looper is
        // idle lets background work post its next update. Any progress between 1 % and 99 % is
        // folded into "partly done", so changing percentages add one entry instead of many.
        while (vm.rendering) {
            check(System.currentTimeMillis() < end) { "render timed out" }
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
            vm.jobs.forEach { seen += "${it.index}: ${if (it.state == JobState.WORKING && it.progress in 0.01f..0.99f) "partly done" else it.msg}" }
        }
        return seen
    }

    @Test fun watchAndExportRendersSavesAndNotifies() {
        // The two caption lines run from 2 to 5 s and from 8 to 11 s. The clips start at 1 and 7 s
        // and last 5 s, so clip 1 holds only the first line and clip 2 only the second.
        val caps = File(TestMedia.dir, "caps.json3").apply { writeText(JSON3) }
        val style = fast.copy(capLang = CapLang.EN, capStyle = CapStyle.BOLD, capSource = CapSource.YOUTUBE,
            hook = "Wait for it", watermark = "@ryu", progressBar = true)
        open(style, 1, 7) { it.copy(captionTracks = mapOf("en" to TestMedia.url(caps.name))) }.use { sc ->
            click("Watch & export")
            sc.onActivity { assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(it).lastRequestedPermission.requestedPermissions) }
            // "Not now" answers the prompt that the other tests skip with Sponsor.markAsked.
            rule.onNodeWithText("Not now").performClick()
            assertEquals(RenderService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
            val seen = render()
            // "2: Waiting…" shows that the second clip waited while the first one rendered.
            assertTrue(seen.toString(), "2: Waiting…" in seen && seen.any { it.endsWith("partly done") })
            assertEquals(RenderService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

            val saved = Gallery.list(app)
            assertEquals(2, saved.size)
            vm.jobs.forEachIndexed { i, job ->
                assertEquals(JobState.DONE to "Saved to Gallery → Movies/RYU-Clipper", job.state to job.msg)
                val clip = saved.single { it.uri == job.uri }
                // Saved names take the form RYU_ plus the title with underscores, the clip's
                // number, and a number ending.
                assertTrue(clip.name, clip.name.matches(Regex("RYU_Test_clip_${i + 1}_\\d+\\.mp4")))
                val (streams, dur) = RenderRulesTest.probe(RenderRulesTest.galleryFile(clip.name))
                assertTrue("$streams $dur", streams == listOf("video,720,1280", "audio") && dur in 4.9..5.2)
                // The metadata is stored under the clip's uri and quotes the captions of this clip only.
                assertEquals(job.meta, MetaStore.load(app, job.uri.toString()))
                assertTrue(job.meta!!.description, job.meta!!.description.contains("\"${LINES[i]}…\""))
            }
            rule.onNodeWithText("2 / 2 ready").assertExists()
            rule.onAllNodesWithText("Done ✓").assertCountEquals(2)
            val note = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
            assertEquals("🎉 2 clip ready!", note.extras.getString(Notification.EXTRA_TITLE))

            // New clip clears the video, the jobs and the moments, and returns to the link step.
            click("New clip")
            assertEquals(listOf(Screen.LINK, null, 0, 0), listOf(vm.screen, vm.info, vm.jobs.size, vm.moments.size))
        }
    }

    /**
     * Cancelling during the first job marks both jobs as cancelled, including the one that never
     * started. Nothing is saved, and a single "Clips failed" notice is posted.
     */
    @Test fun cancelStopsTheRender() = open(fast, 0, 5).use {
        Sponsor.markAsked(app)
        click("Watch & export")
        rule.settle { vm.jobs[0].state == JobState.WORKING }
        click("Cancel")
        render()
        assertEquals(listOf(JobState.FAILED to "Cancelled", JobState.FAILED to "Cancelled"), vm.jobs.map { it.state to it.msg })
        assertTrue(Gallery.list(app).isEmpty())
        val note = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Clips failed", note.extras.getString(Notification.EXTRA_TITLE))
        click("New clip")
        assertEquals(Screen.LINK, vm.screen)
    }

    @Test fun aiCaptionsTranscribeEachClipFirst() {
        open(fast.copy(capLang = CapLang.HINGLISH, capSource = CapSource.AI), 2).use {
            // Giving the SMALL model's file this length before export means the AI source is taken
            // when each job runs.
            RandomAccessFile(ModelStore.file(app, AiModel.SMALL), "rw").use { it.setLength(10_000_001) }
            Sponsor.markAsked(app)
            click("Watch & export")
            val seen = render().toList()
            // The stand-in engine hears no words, so the clip is rendered without captions.
            val ai = listOf("1: AI captions: extracting audio…", "1: Generating AI captions on your phone…", "1: Refreshing stream link…")
            // The audio is transcribed before the stream link is refreshed, and the job still ends
            // DONE.
            assertTrue(seen.toString(), seen.containsAll(ai) && seen.indexOf(ai[1]) < seen.indexOf(ai[2]))
            assertEquals(JobState.DONE, vm.jobs.single().state)
        }
    }

    companion object {
        /**
         * Each line is written into JSON3 and is also looked for in the metadata description of
         * the matching clip.
         */
        val LINES = listOf("what a clutch bro that was totally insane", "nobody expected this comeback in the final circle")
        val JSON3 = """{"events":[{"tStartMs":2000,"dDurationMs":3000,"segs":[{"utf8":"${LINES[0]}"}]},""" +
            """{"tStartMs":8000,"dDurationMs":3000,"segs":[{"utf8":"${LINES[1]}"}]}]}"""
    }
}
