/*
 * The rules of the link and moments steps, on MainViewModel and the core directly: Recents, shared
 * text and load errors, the trimmer's window and selection, clip edits and the 100-clip limit, Auto
 * Clip's guards and Cancel, Most replayed without data, and caption search's fallbacks.
 */
package com.mivivel.clipping

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Before fun setUp() = TestMedia.setUp()

    /**
     * Builds a view model with a hand-made VideoInfo instead of a fetch, so no loading runs. The
     * default length is 1000 s. A null length drives Auto Clip's guard, and tracks maps a caption
     * language to its URL for caption search.
     */
    private fun vm(dur: Int? = 1000, tracks: Map<String, String> = emptyMap()) = MainViewModel(app).apply {
        info = VideoInfo("Talk", dur, null, false, emptyList(), tracks, "https://www.youtube.com/watch?v=abcdefghijk", emptyList(), "Youtube")
    }
    /**
     * Loads TestMedia.watchUrl through the real fetchInfo and waits until busy falls back to
     * false.
     */
    private fun loaded() = MainViewModel(app).apply { url = TestMedia.watchUrl; fetchInfo(); TestMedia.waitFor { !busy } }
    /**
     * Each clip becomes a (start, length) pair, so a whole list can be checked in one
     * assertEquals.
     */
    private fun MainViewModel.spans() = moments.map { it.startSec to it.durSec }

    @Test fun recentsKeepTheSixNewestAcrossRestarts() {
        val old = (1..6).map { "https://v.test/$it" }
        // Recents are stored as newline-separated lines, each a link and a title split by a tab.
        // "broken" has no tab and "\tno link" has an empty link, and neither shows up in the
        // result.
        app.getSharedPreferences("ryu", Context.MODE_PRIVATE).edit()
            .putString("recents", (listOf("broken", "\tno link") + old.map { "$it\tT" }).joinToString("\n")).apply()
        val vm = loaded()
        // The newly loaded link goes first, followed by the first five stored links, so v.test/6
        // is dropped and six remain. A second MainViewModel reads back what the first one saved.
        assertEquals(listOf(TestMedia.watchUrl) + old.take(5), MainViewModel(app).recents.map { it.first })
        vm.clearRecents()
        assertTrue(MainViewModel(app).recents.isEmpty())
    }

    @Test fun sharedTextAndLoadErrors() {
        val vm = MainViewModel(app)
        vm.sharedText("no link here")
        assertEquals("no link here", vm.url)
        assertTrue(vm.error!!.startsWith("Enter a valid link") && !vm.busy)
        // Puts the model mid-render, to see what a share does during a render.
        vm.rendering = true; vm.screen = Screen.RENDER; vm.tab = Tab.LIBRARY
        vm.sharedText("look https://v.test/a now")
        // The link is cut out of the surrounding text and the tab switches to CREATE. The RENDER
        // screen stays, and busy is still false right after the call.
        assertEquals(listOf("https://v.test/a", Tab.CREATE, Screen.RENDER, false), listOf(vm.url, vm.tab, vm.screen, vm.busy))
        // Only the ERROR line is kept, the URL and its query become <link>, and the update hint is
        // added.
        assertEquals("ERROR: HTTP Error 403: Forbidden <link> — the stream blocked the request. Tap Settings → Update yt-dlp and try again.",
            Engine.cleanError("[generic] Extracting\nERROR: HTTP Error 403: Forbidden https://v.test/a?x=1\nDone"))
    }

    @Test fun trimWindowAndSelectionStayInside() {
        val vm = vm()
        fun st() = listOf(vm.winStart, vm.winEnd, vm.selStart.toInt(), vm.selEnd.toInt())
        // initWindow(100) gives a 300 s window clamped at 0 and a 30 s selection from 100.
        vm.initWindow(100); assertEquals(listOf(0, 300, 100, 130), st())
        // A 190 s selection is cut to 180 s, here 100..280. setSel(50, 280) also ends at 100..280,
        // 180 s long.
        vm.setSel(100f, 290f); assertEquals(listOf(0, 300, 100, 280), st())
        vm.setSel(50f, 280f); assertEquals(listOf(0, 300, 100, 280), st())
        // One second is widened to 3 s, so 200..203.
        vm.setSel(200f, 201f); assertEquals(listOf(0, 300, 200, 203), st())
        vm.shiftWindow(150); assertEquals(listOf(150, 450, 350, 353), st())
        // The window stops at the 1000 s length, 700..1000. The selection moves by the same 550 s
        // the window moved, so 350 becomes 900.
        vm.shiftWindow(900); assertEquals(listOf(700, 1000, 900, 903), st())
        // Near the end the selection is 995..1000. The player picks below give 5 s too, and the
        // window follows the position back to 0..300 for 10 s.
        vm.initWindow(999); assertEquals(listOf(700, 1000, 995, 1000), st())
        vm.posProvider = { 720 }; vm.selFromPlayer(); assertEquals(listOf(700, 1000, 720, 725), st())
        vm.posProvider = { 10 }; vm.selFromPlayer(); assertEquals(listOf(0, 300, 10, 15), st())
        vm.posProvider = null; vm.selFromPlayer(); assertEquals("Play the video first", vm.toast)
        val short = vm(20)
        // A 20 s video gets a 0..20 window and a 15..20 selection.
        short.initWindow(18); assertEquals(listOf(0, 20, 15, 20), listOf(short.winStart, short.winEnd, short.selStart.toInt(), short.selEnd.toInt()))
    }

    @Test fun clipEditsKeepLengthsAndTheHundredLimit() {
        val vm = vm()
        vm.addMoment(990, 30); vm.addMoment(-5, 500)
        // 990+30 would pass 1000, so the clip moves back to 970. The -5 start becomes 0 and the
        // 500 s length becomes 180.
        assertEquals(listOf(970 to 30, 0 to 180), vm.spans())
        val (a, b) = vm.moments.toList()
        vm.updateMoment(b.id, dur = 2); vm.nudge(b.id, -5)
        vm.updateMoment(a.id, dur = 60)
        // Asking for 2 s gives 5 s, and nudging below 0 stays at 0. Clip a grows to 60 s by
        // starting at 940, so it still ends at 1000.
        assertEquals(listOf(940 to 60, 0 to 5), vm.spans())
        vm.moments.add(Moment(99, 0, 30, liveBack = 30))
        vm.updateMoment(99, dur = 60)
        // A live clip's liveBack follows its new length, 30 to 60.
        assertEquals(Moment(99, 0, 60, liveBack = 60), vm.moments.last())
        // Editing a live clip does not set editingId.
        vm.editMoment(vm.moments.last()); assertNull(vm.editingId)
        vm.editMoment(vm.moments[0]); vm.removeMoment(a.id); vm.commitSel()
        // After removing a, which was being edited, the list holds b and the live clip, and
        // editingId is clear.
        assertEquals(listOf(0 to 5, 0 to 60), vm.spans())
        assertNull(vm.editingId)

        while (vm.moments.size < 100) vm.addMoment(100, 30)
        // With 100 clips, each of the five add paths is refused with the same toast.
        vm.commitSel(); vm.addMoment(); vm.addLive(30); vm.posProvider = { 5 }; vm.clipFromPlayer()
        assertEquals(100, vm.moments.size)
        assertEquals("Max 100 clips at a time", vm.toast)
    }

    @Test fun autoClipNeedsALengthAndCancelAddsNothing() {
        val none = vm(null)
        none.autoClip()
        assertTrue(none.toast!!.startsWith("Couldn't read this video's length") && !none.autoRunning)
        val vm = loaded()
        // Gives the loaded video a heatmap before Auto Clip runs.
        vm.info = vm.info!!.copy(heatmap = listOf(HeatPoint(12.0, 16.0, 1.0)))
        vm.autoClip(3, 5)
        TestMedia.waitFor { vm.autoMsg.startsWith("Listening") }
        vm.cancelAuto()
        TestMedia.waitFor { !vm.autoRunning }
        assertTrue(vm.moments.isEmpty())
        assertEquals("Cancelled", vm.autoMsg)
        // After a second of main-looper time, Engine.cancelled is back to false.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertFalse(Engine.cancelled)
    }

    @Test fun mostReplayedWithoutDataSaysSo() {
        val vm = vm()
        // vm()'s info carries no heatmap.
        vm.addHotMoments()
        TestMedia.waitFor { vm.toast != null }
        assertEquals("This video has no 'Most replayed' data yet", vm.toast)
        assertTrue(vm.moments.isEmpty() && vm.autoMsg.isEmpty())
    }

    @Test fun captionSearchFallsBackToHindiAndMatchesBothScripts() {
        fun MainViewModel.find(q: String): List<Double> {
            // A trailing "…" marks a search still running. searchMsg is cleared first so the wait
            // cannot pass on an old message.
            searchQuery = q; searchMsg = ""; search(); TestMedia.waitFor { !searchMsg.endsWith("…") }; return searchResults.map { it.first }
        }
        val none = vm()
        // A blank query does nothing and leaves the message empty.
        none.searchQuery = " "; none.search()
        assertEquals("", none.searchMsg)
        none.find("goal"); assertEquals("No captions found for this video", none.searchMsg)

        val f = File(TestMedia.dir, "core-hi.json3")
        f.writeText("""{"events":[{"tStartMs":4000,"dDurationMs":1500,"segs":[{"utf8":"भाई क्या बात"}]}]}""")
        val vm = vm(tracks = mapOf("hi" to TestMedia.url(f.name)))
        // The one event runs 4.0 s for 1.5 s and has three words. The expected times match word i
        // of n at 4.0+1.5·i/n: "kya" is word 1, giving 4.5, and "बात" is word 2, giving 5.0.
        assertEquals(listOf(4.5), vm.find("kya"))
        assertEquals(listOf(5.0), vm.find("बात"))
        vm.find("goal"); assertEquals("No matches", vm.searchMsg)
        assertTrue(vm.searchResults.isEmpty())
    }
}
