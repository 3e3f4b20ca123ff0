/*
 * From the link step: a typed link loads into the moments step and Recents, a recent loads again,
 * Clear forgets them; bad text, a failing link, Cancel and a shared link; Update yt-dlp from
 * Settings and from the error card.
 */
package com.mivivel.clipping

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LinkStepTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Replaces the whole text of the single editable field, then presses the load button.
     * Replacing rather than appending lets one test call it several times. onNode fails if more
     * than one node has a set-text action, so the link step must show exactly one text field.
     */
    private fun load(text: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(text)
        rule.onNodeWithText("Load stream →").performClick()
    }
    /**
     * Passes for either outcome of the update, the success toast or the failure toast, so the
     * check only shows that the button ran to a result.
     */
    private fun updated(msg: String) = msg.startsWith("yt-dlp update") || msg.startsWith("Update fail")

    @Test fun typedLinkLoadsIntoMomentsAndRecents() {
        val (sc, vm) = openMain(rule)
        sc.use {
            load(TestMedia.watchUrl)
            // Each entry is the list of load-step states at one poll. Gathering them into a set
            // keeps snapshots from the middle of the load, which a single check at the end would
            // miss: here both [2, 1, 0] and [2, 2, 2] must have been seen.
            val seen = mutableSetOf<List<Int>>()
            // The lambda records the current states and then returns the stop condition, so it
            // samples on every poll until the load is no longer busy.
            TestMedia.waitFor { seen += vm.loadSteps.map { it.state }; !vm.busy }
            assertTrue(seen.containsAll(listOf(listOf(2, 1, 0), listOf(2, 2, 2))))
            assertEquals(Screen.MOMENTS, vm.screen)
            rule.onNodeWithText(TestMedia.TITLE).assertIsDisplayed()
            assertEquals(listOf(TestMedia.watchUrl to TestMedia.TITLE), vm.recents)

            // Back returns to the link step, where the recent entry shows the video's title.
            // Loading it again leaves Recents at one entry rather than adding a duplicate.
            sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.onNodeWithText(TestMedia.TITLE).performScrollTo().performClick()
            rule.settle { !vm.busy }
            assertEquals(Screen.MOMENTS, vm.screen)
            assertEquals(1, vm.recents.size)

            sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // More than one node can read "Clear". The test takes the last of them in the tree.
            // After the click, both the "Recent" heading and the list are gone.
            rule.onAllNodesWithText("Clear").onLast().performScrollTo().performClick()
            rule.onNodeWithText("Recent").assertDoesNotExist()
            assertTrue(vm.recents.isEmpty())
        }
    }

    @Test fun sharedTextLoadsItsLink() {
        // The shared text wraps the link in other words and punctuation. The link is pulled out of
        // it and loaded with no button press, so the app is already on the moments step when the
        // scenario opens.
        val (sc, vm) = openMain(rule, "Watch this: ${TestMedia.watchUrl} !")
        sc.use {
            assertEquals(Screen.MOMENTS, vm.screen)
            assertEquals(TestMedia.watchUrl, vm.url)
            rule.onNodeWithText(TestMedia.TITLE).assertIsDisplayed()
        }
    }

    @Test fun badTextFailingLinkUpdateAndCancel() {
        val (sc, vm) = openMain(rule)
        sc.use {
            // Text with no link is rejected before any load step starts, so loadSteps stays empty.
            load("just words")
            rule.onNodeWithText("Enter a valid link", substring = true).assertIsDisplayed()
            assertTrue(vm.loadSteps.isEmpty())

            load(TestMedia.url("gone"))
            rule.settle { !vm.busy }
            rule.onNodeWithText("Couldn't load this link", substring = true).performScrollTo().assertIsDisplayed()
            assertEquals(listOf(2, 3, 0), vm.loadSteps.map { it.state })
            assertEquals(Screen.LINK, vm.screen)
            // The update button on the error card clears the error as well as running the update.
            rule.onNodeWithText("⟳ Update yt-dlp").performScrollTo().performClick()
            assertTrue(updated(rule.lastToast()))
            assertNull(vm.error)

            // A server that takes the connection and never answers keeps the load running.
            ServerSocket(0, 5, InetAddress.getLoopbackAddress()).use { s ->
                load("http://127.0.0.1:${s.localPort}/stream")
                // A child yt-dlp process appearing means the load has reached the tool, which then
                // waits on the silent server. The backlog of 5 lets the connection be accepted
                // without accept() ever being called.
                rule.settle { ytDlp() != null }
                val hung = ytDlp()!!
                // Cancel must clear busy and the steps at once. The check that hung is no longer
                // alive after the next load shows the earlier process did not outlive the cancel.
                rule.onNodeWithText("Cancel").performScrollTo().performClick()
                assertTrue(!vm.busy && vm.loadSteps.isEmpty())
                load(TestMedia.watchUrl)
                rule.settle { !vm.busy }
                assertEquals(Screen.MOMENTS, vm.screen)
                assertTrue(vm.error == null && !hung.isAlive)
            }
        }
    }

    /**
     * Searches every descendant process of the test JVM for one whose command line mentions
     * yt-dlp. commandLine() can be empty, so orElse("") keeps the filter working. Returns null
     * when no such process runs.
     */
    private fun ytDlp() = ProcessHandle.current().descendants()
        .filter { it.info().commandLine().orElse("").contains("yt-dlp") }.findFirst().orElse(null)

    /**
     * The Settings screen reaches the same update button as the error card, and shows the same
     * toast.
     */
    @Test fun updateYtDlpFromSettings() {
        val (sc, _) = openMain(rule)
        sc.use {
            rule.onNodeWithContentDescription("Settings").performClick()
            rule.onNodeWithText("⟳ Update yt-dlp").performScrollTo().performClick()
            assertTrue(updated(rule.lastToast()))
        }
    }
}
