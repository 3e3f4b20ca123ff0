/*
 * On the moments step of the loaded test clip: picking clips by hand, Auto Clip (and its Cancel),
 * Most replayed and caption search.
 */
package com.mivivel.clipping

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each test shares the watch link to the app, so it opens straight on the moments step with the
 * test clip loaded.
 */
@RunWith(RobolectricTestRunner::class)
class MomentsTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Clicks the first node with this text after scrolling it into view, so buttons further down
     * the moments step can still be reached.
     */
    private fun click(text: String) = rule.onAllNodesWithText(text).onFirst().performScrollTo().performClick()
    /**
     * The trimmer's thumbs are the nodes that carry range info: index 0 is the start and index 1
     * is the end. SetProgress puts a thumb at a value in seconds directly, without any drag
     * gesture.
     */
    private fun thumb(i: Int, sec: Float) = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))[i]
        .performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(sec) }
    /**
     * Reduces the moments to (start, length) pairs in list order, which keeps the expected values
     * short.
     */
    private fun span(vm: MainViewModel) = vm.moments.map { it.startSec to it.durSec }

    @Test fun pickClipsByHand() {
        val (sc, vm) = openMain(rule, TestMedia.watchUrl)
        sc.use {
            // With the trimmer at 5..10, "+ Add clip" and then "+5s" leave one clip that starts at
            // 10 and lasts 5 s.
            thumb(0, 5f); thumb(1, 10f)
            click("+ Add clip")
            click("+5s")
            assertEquals(listOf(10 to 5), span(vm))
            val id = vm.moments[0].id
            click("Edit")
            rule.onNodeWithText("✏ Edit clip").assertExists()
            // While editing, the end thumb goes to 18 with the start at 10, so the clip becomes 8
            // s long. It keeps its id, which shows that Update replaces the clip in place instead
            // of adding a new one.
            thumb(1, 18f)
            click("Update clip")
            assertEquals(listOf(10 to 8), span(vm))
            assertEquals(id, vm.moments[0].id)
            click("Edit"); click("Cancel edit")
            assertNull(vm.editingId)
            // "Start here" followed by "Clip 30s at player" adds a second clip. The toast reports
            // the player position, 0:03.
            thumb(0, 3f); click("Preview")
            click("Start here")
            click("Clip 30s at player")
            assertEquals("Clip added at 0:03", rule.lastToast())
            assertEquals(listOf(3 to 8, 0 to 30), span(vm))
            // The first Remove button belongs to the first clip in the list, so only the 30 s clip
            // is left.
            rule.onAllNodesWithContentDescription("Remove").onFirst().performClick()
            assertEquals(listOf(0 to 30), span(vm))
        }
    }

    /**
     * "15s" sets the length of the clips Auto Clip makes. Cancel pressed straight after the start
     * ends the run with no moments. A second full run returns one scored 15 s clip that spans the
     * whole of 12..16 s.
     */
    @Test fun autoClipFindsTheLoudMomentAndCancelStopsIt() {
        val (sc, vm) = openMain(rule, TestMedia.watchUrl)
        sc.use {
            click("15s")
            click("Auto Clip"); click("Cancel")
            rule.settle { !vm.autoRunning }
            assertEquals("Cancelled", vm.autoMsg)
            assertTrue(vm.moments.isEmpty())

            click("Auto Clip")
            rule.settle { !vm.autoRunning }
            assertEquals("Found 1 best clips using audio hype", vm.autoMsg)
            val m = vm.moments.single()
            assertTrue(m.startSec <= 12 && m.startSec + m.durSec >= 16 && m.durSec == 15)
            assertNotNull(m.score)
        }
    }

    /**
     * Each expected start is ten seconds before its peak: 130 gives 120, 500 gives 490, and 5
     * gives 0 at the floor. The peak at 100 s gets no clip of its own.
     */
    @Test fun mostReplayedTakesTheTopThreePeaks() {
        val (sc, vm) = openMain(rule, TestMedia.watchUrl)
        sc.use {
            // A longer video with Most replayed data, as yt-dlp reports for a YouTube video.
            val heat = listOf(5.0 to .99, 100.0 to .98, 130.0 to 1.0, 300.0 to .5, 500.0 to .9).map { HeatPoint(it.first, it.first + 6, it.second) }
            // The view model is changed on the idle UI thread, so the moments step recomposes with
            // the 600 s duration and the heat data before Most replayed is pressed.
            rule.runOnIdle { vm.info = vm.info!!.copy(durationSec = 600, heatmap = heat) }
            click("Most replayed")
            assertEquals(listOf(0 to 30, 120 to 30, 490 to 30), span(vm))
            assertEquals("3 Most-replayed moments added 🔥", rule.lastToast())
        }
    }

    @Test fun captionSearchMovesTheTrimmer() {
        val (sc, vm) = openMain(rule, TestMedia.watchUrl)
        sc.use {
            val caps = File(TestMedia.dir, "moments-caps.json3")
            // The second event has no duration, and its "headshot" piece starts 500 ms into the
            // event, at 9.5 s. "Headshot!" matches despite its capital letter and its punctuation.
            caps.writeText("""{"events":[{"tStartMs":1000,"dDurationMs":2000,"segs":[{"utf8":"welcome back friends"}]},
                {"tStartMs":9000,"segs":[{"utf8":"what a"},{"utf8":"headshot","tOffsetMs":500}]},
                {"tStartMs":12000,"dDurationMs":1000,"segs":[{"utf8":"another headshot"}]},
                {"tStartMs":18000,"dDurationMs":1000,"segs":[{"utf8":"Headshot!"}]}]}""")
            // Caption tracks as yt-dlp lists them for a YouTube video.
            rule.runOnIdle { vm.info = vm.info!!.copy(captionTracks = mapOf("en" to TestMedia.url(caps.name))) }
            rule.onNode(hasSetTextAction()).performScrollTo().performTextInput("headshot")
            click("Search")
            rule.settle { vm.searchMsg.endsWith("jump there") }
            // The first value of each result is its time in seconds. Only 9.5 and 18.0 are
            // expected, and the 12 s line is not among them.
            assertEquals(listOf(9.5, 18.0), vm.searchResults.map { it.first })
            // Tapping the 9.5 s result sets the trimmer start to the whole second below it, 9. The
            // label then reads 0:09 → 0:20, 11 s long.
            click("0:09")
            assertEquals(9f, vm.selStart)
            rule.onNodeWithText("0:09 → 0:20 · 11s").assertExists()
        }
    }
}
