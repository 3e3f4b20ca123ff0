/*
 * Through MainActivity: the layout step's type, tiles and split size, the CAM and GAME boxes
 * dragged, Auto-detect cam, Reset boxes, New frame, captions and more options; Auto-detect cam on a
 * frame with a face (the astronaut photo made into a video) and on one without.
 */
package com.mivivel.clipping

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ActivityScenario
import com.mivivel.clipping.ui.layoutDesc
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LayoutStepTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var vm: MainViewModel

    private fun openLayout(link: String) = rule.openLayoutStep(link, 0).also { (_, m) ->
        vm = m; rule.settle { vm.camFrame != null && vm.camMsg.isEmpty() }
    }.first
    private fun click(text: String, sub: Boolean = false) = rule.tapText(text, sub)
    private fun detect(): String {
        click("Auto-detect cam", sub = true)
        rule.settle { vm.camMsg.startsWith("✓") || vm.camMsg.startsWith("No face") }
        return vm.camMsg
    }

    @Test fun layoutStepStylesTheClips() = openLayout(TestMedia.watchUrl).use {
        click("🎮 Gaming")
        assertEquals(Niche.GAMING to Layout.SPLIT_40, vm.niche to vm.style.layout)
        click("50/50"); click("Split")
        assertEquals(Layout.SPLIT_50, vm.style.layout)

        // The CAM box (0.3 of the frame in the top-right corner) moved, the GAME box resized from
        // its bottom-right corner (inside the rounded clip).
        val box = rule.onNodeWithTag("BoxEditor").performScrollTo()
        box.performTouchInput { swipe(percentOffset(.85f, .15f), percentOffset(.45f, .55f), 300) }
        box.performTouchInput { swipe(percentOffset(.98f, .97f), percentOffset(.6f, .65f), 1000) }
        rule.runOnIdle {
            val cam = vm.style.camRect!!; val game = vm.style.gameRect!!
            assertTrue("$cam", cam.x in 0.2f..0.5f && cam.y in 0.2f..0.6f && cam.w == .3f && cam.h == .3f)
            assertTrue("$game", game.x == 0f && game.y == 0f && game.w in 0.5f..0.8f && game.h in 0.6f..0.9f)
        }
        // With the first clip moved, Auto-detect grabs a frame there and shows it.
        val shown = vm.camFrame
        rule.runOnIdle { vm.nudge(vm.moments[0].id, 5) }
        assertEquals("No face found", detect().take(13))
        assertTrue(vm.camFrame !== shown)
        assertNull(vm.style.camRect)
        click("Reset boxes")
        assertNull(vm.style.gameRect)
        val old = vm.camFrame
        click("New frame", sub = true)
        rule.settle { vm.camFrame !== old && vm.camMsg.isEmpty() }

        click("Circle cam")
        rule.onNodeWithText("Game size").assertDoesNotExist()
        rule.onNodeWithText(layoutDesc(Layout.CIRCLE)).assertExists()

        val capToggle = "Word-by-word, made on your phone"
        click(capToggle)
        assertEquals(CapLang.OFF, vm.style.capLang)
        rule.onNodeWithText("English").assertDoesNotExist()
        click(capToggle); click("English"); click("Bold"); click("On-device AI")
        assertEquals(listOf(CapLang.EN, CapStyle.BOLD, CapSource.AI), vm.style.let { listOf(it.capLang, it.capStyle, it.capSource) })

        click("+ Show")
        rule.onNodeWithText("e.g. POV: you finally clutched it").performScrollTo().performTextInput("Wait for it")
        rule.onNodeWithText("@yourhandle").performScrollTo().performTextInput("@ryu")
        click("Progress bar"); click("Gaali censor"); click("Fast 720p"); click("1:1 Square"); click("Fast render", sub = true)
        val s = vm.style
        assertEquals(listOf("Wait for it", "@ryu", true, true, Quality.FAST, Aspect.SQ, false),
            listOf(s.hook, s.watermark, s.progressBar, s.censor, s.quality, s.aspect, s.hwEncode))
        rule.onNodeWithText("1 clips · 1:1 Square · Fast 720p").assertExists()
        click("– Hide")
        rule.onNodeWithText("Wait for it").assertDoesNotExist()
    }

    @Test fun autoDetectFindsTheFace() {
        val video = File(TestMedia.dir, "astronaut.mp4")
        TestMedia.ffmpeg("-loop", "1", "-i", ASTRONAUT, "-t", "4", "-r", "5", "-pix_fmt", "yuv420p", video.path)
        openLayout(TestMedia.url(video.name)).use {
            click("Speaker")
            assertEquals("✓ Facecam found", detect().take(15))
            // The face sits about 0.45 across and 0.25 down the photo.
            val r = vm.style.camRect!!
            assertTrue("$r", r.x < .45f && r.x + r.w > .45f && r.y < .25f && r.y + r.h > .25f)
            assertEquals(.3f, vm.style.camSize)
        }
    }

    companion object {
        const val ASTRONAUT = "/usr/lib/python3/dist-packages/skimage/data/astronaut.png"

        /** [link] shared to the app and loaded, [prep] run, 5 s clips added at [starts], "Next: Layout". */
        fun ComposeTestRule.openLayoutStep(link: String, vararg starts: Int, prep: (MainViewModel) -> Unit = {}): Pair<ActivityScenario<MainActivity>, MainViewModel> {
            val (s, vm) = openMain(this, link)
            runOnIdle { prep(vm); starts.forEach { vm.addMoment(it, 5) } }
            tapText("Next: Layout")
            return s to vm
        }
    }
}
