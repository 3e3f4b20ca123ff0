/*
 * The Library lists the saved clips newest first, opens one with its titles, description, tags,
 * hashtags and share row, deletes it and refreshes; then a clip without stored text and a delete
 * the gallery refuses, and the clip player handed a new clip.
 */
package com.mivivel.clipping

import android.app.Application
import android.content.ContentValues
import android.content.Intent
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import com.mivivel.clipping.ui.LocalVideoPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * In order: titles, description, tags and hashtags, as the checks below show.
     */
    private val meta = ClipMeta(listOf("Clutch ace in round 12", "Nobody saw this coming"), "The whole lobby went quiet.",
        listOf("clutch", "ace"), listOf("#clutch", "#shorts"))

    /**
     * Copies TestMedia.clip into the gallery under name. DATE_ADDED is in seconds, so millis are
     * divided by 1000 and a day counts as 86 400 s.
     */
    private fun save(name: String, daysOld: Int = 0) = Gallery.save(ctx, TestMedia.clip, name).also {
        if (daysOld > 0) ctx.contentResolver.update(it, ContentValues().apply {
            put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000 - daysOld * 86_400L) }, null, null)
    }

    private fun openLibrary(vm: MainViewModel, n: Int) {
        rule.onNodeWithText("Library").performClick()
        // Waits until the loaded list holds n clips.
        rule.settle { vm.clips.size == n }
    }

    @Test fun savedClipOpensWithItsTextAndIsDeleted() {
        val (s, vm) = openMain(rule)
        s.use {
            save("RYU_Old_Round_1.mp4", daysOld = 2)
            val uri = save("RYU_Big_Play_2.mp4")
            MetaStore.save(ctx, uri.toString(), meta)
            openLibrary(vm, 2)
            // The clip saved today is listed before the one backdated 2 days.
            assertEquals(listOf("RYU_Big_Play_2.mp4", "RYU_Old_Round_1.mp4"), vm.clips.map { it.name })
            rule.onNodeWithText("2 clips · Gallery → Movies/RYU-Clipper").assertIsDisplayed()
            rule.onNode(hasText("Big Play") and hasText("#1")).performClick()
            // Each text is found by scrolling to it. Tags are joined by ", " and hashtags by a
            // space.
            for (t in meta.titles + meta.description + "clutch, ace" + "#clutch #shorts" + "Share")
                rule.onNodeWithText(t).performScrollTo()
            rule.onNodeWithText("Share").performScrollTo().performClick()
            // Share starts a chooser, and the send intent sits inside it as EXTRA_INTENT.
            val sent = shadowOf(ctx).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(meta.shareText, sent.getStringExtra(Intent.EXTRA_TEXT))
            assertEquals(uri, sent.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java))

            rule.onNodeWithContentDescription("Delete").performClick()
            rule.settle { vm.clips.size == 1 }
            rule.onNodeWithText("Nobody saw this coming").assertDoesNotExist()
            // The remaining clip is now #1.
            rule.onNode(hasText("Old Round") and hasText("#1")).assertIsDisplayed()
            assertEquals(1, Gallery.list(ctx).size)

            // A clip saved meanwhile shows after Refresh.
            save("RYU_Fresh_Clip_3.mp4")
            rule.onNodeWithContentDescription("Refresh").performClick()
            rule.settle { vm.clips.size == 2 }
            rule.onNode(hasText("Fresh Clip") and hasText("#1")).assertIsDisplayed()
        }
    }

    @Test fun clipWithoutTextAndRefusedDelete() {
        val (s, vm) = openMain(rule)
        s.use {
            val uri = save("RYU_Lone_Clip_1.mp4")
            openLibrary(vm, 1)
            // Gone from the gallery behind the app's back: the delete fails and the clip stays listed.
            ctx.contentResolver.delete(uri, null, null)
            rule.onNodeWithText("Lone Clip").performClick()
            rule.onNodeWithText("Titles").performScrollTo()
            rule.onNodeWithContentDescription("Delete").performClick()
            // The app's own delete of the missing row fails and shows this toast.
            rule.settle { ShadowToast.getTextOfLatestToast() == "Couldn't delete — remove it from your Gallery app" }
            assertEquals(1, vm.clips.size)
            assertTrue(Gallery.list(ctx).isEmpty())
        }
    }

    @Test fun clipPlayerShowsANewClip() {
        val (s, _) = openMain(rule)
        s.use {
            // Held in Compose state, so setting a new uri recomposes the player.
            val uri = mutableStateOf(save("RYU_A_1.mp4"))
            val b = save("RYU_B_2.mp4")
            // Replaces the activity's content with the player alone.
            s.onActivity { it.setContent { LocalVideoPlayer(uri.value) } }
            rule.waitForIdle()
            uri.value = b
            rule.waitForIdle()
            // A depth-first search of the view tree for the first PlayerView.
            fun View.player(): PlayerView? = this as? PlayerView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).player() } }
            // The player's current item is clip b, so the new uri reached the player.
            s.onActivity { assertEquals(b, it.window.decorView.player()!!.player!!.currentMediaItem!!.localConfiguration!!.uri) }
        }
    }
}
