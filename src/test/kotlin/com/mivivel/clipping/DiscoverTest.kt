/*
 * Discover's Live now set to Twitch lists the streams gql.twitch.tv gives (served here), most
 * watched first; a filter change reloads, a list under 3 minutes old comes from the cache, an older
 * one is fetched again, and a fetch overtaken by a fresh cached filter writes nothing; "Clip it"
 * loads the stream in Create. Then a failing Twitch and the Podcasts pills.
 */
package com.mivivel.clipping

import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiscoverTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * The server handler runs on its own thread and appends here while the test reads, so a
     * copy-on-write list is used.
     */
    private val queries = CopyOnWriteArrayList<String>()
    /**
     * Read by the server thread. While it is set, every all-games request waits on it for up to 30
     * s.
     */
    @Volatile private var hold: CountDownLatch? = null

    /**
     * Builds one GraphQL stream edge with the given login, title and viewer count.
     */
    private fun stream(login: String, title: String, viewers: Int) = "{\"node\":{\"title\":\"$title\",\"viewersCount\":$viewers," +
        "\"previewImageURL\":\"\",\"broadcaster\":{\"login\":\"$login\",\"displayName\":\"$login\"},\"game\":{\"name\":\"Just Chatting\"}}}"

    /**
     * Only selectable nodes match, so a pill is found rather than other text with the same label.
     */
    private fun pick(label: String) = rule.onNode(hasText(label) and isSelectable())
    private fun users(vm: MainViewModel) = vm.trending.map { it.user }

    @Test fun twitchListFiltersCachesAndClips() {
        LocalHttps.serve { ex ->
            val q = ex.requestBody.readBytes().decodeToString().also { queries += it }
            if ("game(name:" !in q) hold?.await(30, TimeUnit.SECONDS)
            // A game query gets one stream back. Any other query gets three: low at 1200, one with
            // an empty login at 9 viewers, and top at 54,000.
            val body = if ("game(name:" in q) "{\"data\":{\"game\":{\"streams\":{\"edges\":[${stream("ryu_test_chat", "Chat stream", 300)}]}}}}"
            else "{\"data\":{\"streams\":{\"edges\":[${stream("low", "Low stream", 1200)},${stream("", "No login", 9)}," +
                "${stream("top", "Top stream", 54_000)}]}}}"
            ex.sendResponseHeaders(200, body.length.toLong()); ex.responseBody.write(body.toByteArray())
        }
        val (s, vm) = openMain(rule)
        s.use {
            rule.onNodeWithText("Discover").performClick()
            pick("Twitch").performClick()
            rule.settle { vm.trendPlatform == "Twitch" && !vm.trendLoading && vm.trending.isNotEmpty() }
            // The list is sorted by viewers, 54,000 before 1200, and the stream with no login is
            // left out.
            assertEquals(listOf("top", "low"), users(vm))
            rule.onNodeWithText("Top stream").assertExists()
            // 54,000 viewers show as "54.0K".
            rule.onNodeWithText("54.0K watching").assertExists()
            assertTrue(LocalHttps.hits.all { it == "/gql" })

            pick("Just Chatting").performClick()
            rule.settle { !vm.trendLoading && users(vm) == listOf("ryu_test_chat") }
            // The query is a JSON string, so the quotes around the game name arrive escaped.
            assertTrue(queries.last().contains("game(name:\\\"Just Chatting\\\")"))
            val asked = queries.size
            pick("All games").performClick()
            assertEquals(listOf("top", "low"), users(vm))
            // All games is under 3 minutes old, so it comes from the cache and no query is sent.
            assertEquals(asked, queries.size)
            // An entry older than 3 minutes is shown and fetched again.
            val key = "Twitch|Just Chatting|Any"
            // 181 000 ms is just over the 3-minute (180 s) limit.
            vm.trendCache[key] = vm.trendCache[key]!!.copy(first = System.currentTimeMillis() - 181_000)
            pick("Just Chatting").performClick()
            rule.settle { !vm.trendLoading && queries.size == asked + 1 }
            assertEquals(listOf("ryu_test_chat"), users(vm))
            // A fetch still running when a filter with a fresh list is picked writes nothing.
            val gate = CountDownLatch(1).also { hold = it }
            val all = "Twitch|All games|Any"
            vm.trendCache[all] = vm.trendCache[all]!!.copy(first = System.currentTimeMillis() - 181_000)
            pick("All games").performClick()
            // Reads the private trendJob by reflection, which is the stale all-games fetch just
            // started.
            val job = MainViewModel::class.java.getDeclaredField("trendJob").apply { isAccessible = true }.get(vm) as Job
            rule.settle { queries.size == asked + 2 }
            // Just Chatting was fetched at the last refresh, so it comes from the cache while the
            // all-games fetch is still held.
            pick("Just Chatting").performClick()
            gate.countDown()
            rule.settle { job.isCompleted }
            // When the held fetch finishes it does not replace the cached Just Chatting list.
            assertEquals(listOf("ryu_test_chat"), users(vm))

            rule.onNodeWithText("Clip it →").performScrollTo().performClick()
            assertEquals(Tab.CREATE, vm.tab)
            assertEquals("https://www.twitch.tv/ryu_test_chat", vm.url)
            assertTrue(vm.loadSteps.isNotEmpty())
            rule.settle { !vm.busy }
        }
    }

    @Test fun failingTwitchShowsTheEmptyState() {
        // Every request fails with 500 and no body (length -1).
        LocalHttps.serve { it.sendResponseHeaders(500, -1) }
        val (s, vm) = openMain(rule)
        s.use {
            vm.trendPlatform = "Twitch"
            rule.onNodeWithText("Discover").performClick()
            // trendUpdated turns non-zero even though the fetch failed.
            rule.settle { !vm.trendLoading && vm.trendUpdated != 0L }
            rule.onNodeWithText("No live streams match these filters").assertExists()
            rule.onNodeWithText("No live streams right now. Try another game or filter.").assertExists()
        }
    }

    @Test fun podcastPillsPickTheCategory() {
        val (s, vm) = openMain(rule)
        s.use {
            rule.onNodeWithText("Discover").performClick()
            pick("Podcasts").performClick()
            rule.onNodeWithText("Podcasts to clip").assertExists()
            pick("Top picks").assertIsSelected()
            // Picking Hindi clears Top picks, and typing a query clears Hindi in turn.
            pick("Hindi").performClick().assertIsSelected()
            pick("Top picks").assertIsNotSelected()
            rule.onNode(hasSetTextAction()).performTextInput("startup")
            pick("Hindi").assertIsNotSelected()
            pick("🎙 Figuring Out").performClick().assertIsSelected()
            // The pill shows an emoji, but podCat holds the bare name, and picking a category
            // empties the query.
            assertEquals("Figuring Out" to "", vm.podCat to vm.podQuery)
        }
    }
}
