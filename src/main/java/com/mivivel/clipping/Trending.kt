/*
 * Builds the category labels for a trending screen and loads two kinds of list from them: live
 * streams from YouTube and Twitch, and long-form podcast episodes from YouTube. The UI shows the
 * public label lists, and load and podcasts turn the chosen label into a search URL or a GraphQL
 * query. YouTube results come from Engine.flatJson on a search-results URL. Twitch results come
 * from a direct POST to its GraphQL endpoint. Both are mapped into LiveItem. load runs the two
 * live sources at the same time and merges them by viewers, while podcasts uses YouTube alone and
 * keeps its order.
 */
package com.mivivel.clipping

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Trending / category lists + loaders. Two groups: live streams (YouTube + Twitch)
 *  and long-form podcasts (≥10 min). Live items are ranked by viewers highest→lowest;
 *  podcasts keep the YouTube search order. */
object Trending {

    /**
     * Sent as the Client-ID header on every Twitch GraphQL request made in twitch.
     */
    private const val TWITCH_CLIENT = "YOUR_TWITCH_CLIENT_ID"
    // Labels only — each engine resolves the real category/search itself (twitchGame + ytQuery below).
    val games = listOf("All games", "Just Chatting", "GTA V", "Free Fire", "BGMI", "VALORANT", "Minecraft", "Counter-Strike")
    /**
     * "Any" adds nothing to the YouTube query and gives items an empty lang, while Hindi and
     * English each append one word to the query; twitch ignores the language.
     */
    val langs = listOf("Any", "Hindi", "English")
    /**
     * A label with no entry here falls back to "<label> live" in youtube.
     */
    private val ytQuery = mapOf(
        "All games" to "gaming live stream", "Just Chatting" to "live chatting stream",
        "GTA V" to "gta 5 live", "Free Fire" to "free fire live", "BGMI" to "bgmi live",
        "VALORANT" to "valorant live", "Minecraft" to "minecraft live",
        "Counter-Strike" to "cs2 live"
    )
    /**
     * "All games" has no entry, so twitch gets null and asks for top streams across every game
     * instead of one game's streams.
     */
    private val twitchGame = mapOf(
        "Just Chatting" to "Just Chatting", "GTA V" to "Grand Theft Auto V", "Free Fire" to "Garena Free Fire",
        "BGMI" to "Battlegrounds Mobile India", "VALORANT" to "VALORANT", "Minecraft" to "Minecraft",
        "Counter-Strike" to "Counter-Strike"
    )

    // Podcast genres — one row per genre in the "Podcasts" category.
    val podCats = listOf("Top picks", "Hindi", "English", "Business", "Self-growth", "Health", "Comedy", "Sports", "Tech & AI", "Spiritual")
    // tap a show chip → it searches the show's own name as "<show> podcast"
    val podShows = listOf("Figuring Out", "The Ranveer Show", "Prakhar Gupta", "Shubhankar Mishra",
        "Dostcast", "Joe Rogan", "Diary of a CEO", "Lex Fridman", "Huberman Lab", "Modern Wisdom")
    /**
     * A category that is neither here nor in podShows searches "<cat> podcast".
     */
    private val podQuery = mapOf(
        "Top picks" to "podcast full episode", "Hindi" to "hindi podcast full episode", "English" to "podcast episode interview",
        "Business" to "business podcast founder interview", "Self-growth" to "self improvement podcast",
        "Health" to "health fitness podcast doctor", "Comedy" to "comedy podcast", "Sports" to "sports podcast cricket",
        "Tech & AI" to "AI tech podcast", "Spiritual" to "spiritual podcast"
    )

    // ---- Podcasts (YouTube long-form) ----------
    // Long-form YouTube search results via the `sp=EgQIBBgC` search filter; live streams and
    // videos shorter than 10 minutes are dropped.
    suspend fun podcasts(ctx: Context, cat: String, search: String): List<LiveItem> {
        // A typed search wins over the selected chip, and " podcast" is appended unless the word
        // already appears, ignoring case: "startup" becomes "startup podcast", while "Tech
        // Podcast" is left as it is.
        val searchTerm = when {
            search.isNotBlank() -> if (search.contains("podcast", true)) search else "$search podcast"
            // Show chips search their own name, so "Joe Rogan" becomes "Joe Rogan podcast" and
            // never goes through podQuery.
            cat in podShows -> "$cat podcast"
            else -> podQuery[cat] ?: "$cat podcast"
        }
        val searchUrl = "https://www.youtube.com/results?search_query=" + URLEncoder.encode(searchTerm, "UTF-8") + "&sp=EgQIBBgC"
        val feed = Engine.flatJson(ctx, searchUrl, 24)
        // A feed without an entries array gives an empty list instead of an error.
        val entries = feed.optJSONArray("entries") ?: return emptyList()
        // Each entry maps to a list of zero or one item, so flatMap filters and converts in one
        // pass and keeps YouTube's result order.
        return (0 until entries.length()).flatMap { i ->
                entries.optJSONObject(i)?.let { v ->
                    val id = v.optString("id"); if (id.isBlank()) emptyList<LiveItem>()
                    else if (v.optString("live_status") == "is_live")   // never pull a live stream
                        emptyList<LiveItem>()
                    else {
                        // The -1.0 default marks a missing duration. A 540 s video is dropped, a
                        // 600 s video is kept because it is not below 600, and a missing duration
                        // is kept with durationSec set to null.
                        val dur = v.optDouble("duration", -1.0)
                        // drop videos shorter than 10 minutes; unknown duration is kept
                        if (dur > 0 && dur < 10 * 60) emptyList<LiveItem>()
                        else listOf(LiveItem(
                        platform = "YouTube",
                        url = "https://www.youtube.com/watch?v=$id",
                        title = v.optString("title"),
                        user = v.optString("channel", v.optString("uploader", "")),
                        game = "Podcast",
                        lang = "",
                        viewers = if (v.has("view_count")) v.optLong("view_count") else null,
                        thumb = "https://i.ytimg.com/vi/$id/hqdefault.jpg",
                        durationSec = if (dur > 0) dur.toInt() else null))
                    }
                } ?: emptyList()
            }
    }

    // Both platforms in parallel, mixed, sorted by viewers descending (missing counts as 0).
    // A failing source must NOT take the whole live list down.
    suspend fun load(ctx: Context, platform: String, game: String, lang: String): List<LiveItem> = coroutineScope {
        // Both async blocks start before either await, so the two sources run concurrently.
        // platform "Twitch" skips YouTube, "YouTube" skips Twitch, and any other value runs both.
        // In the sort a null count ranks as 0, so a Twitch stream with 1200 viewers comes before a
        // YouTube item with no count.
        val yt = async { if (platform == "Twitch") emptyList() else try { youtube(ctx, game, lang) } catch (e: Exception) { emptyList() } }
        val tw = async { if (platform == "YouTube") emptyList() else try { twitch(game, lang) } catch (e: Exception) { emptyList() } }
        (yt.await() + tw.await()).sortedByDescending { it.viewers ?: 0L }
    }

    private suspend fun youtube(ctx: Context, game: String, lang: String): List<LiveItem> {
        // For example, "GTA V" with "Hindi" gives "gta 5 live hindi", and an unmapped "Roblox"
        // with "Any" gives "Roblox live".
        var q = ytQuery[game] ?: "$game live"; if (lang == "Hindi") q += " hindi"
        if (lang == "English") q += " english"
        // &sp=EgJAAQ== = search FILTER "Live" (live streams only).
        val url = "https://www.youtube.com/results?search_query=" + URLEncoder.encode(q, "UTF-8") + "&sp=EgJAAQ%253D%253D"
        val feed = Engine.flatJson(ctx, url, 20)
        val entries = feed.optJSONArray("entries") ?: return emptyList()
        // Entries with a blank live_status are kept along with is_live ones, so only entries that
        // report some other status are dropped.
        return (0 until entries.length()).flatMap { i ->
            entries.optJSONObject(i)?.let { v ->
                val id = v.optString("id"); if (id.isBlank()) emptyList<LiveItem>()
                else if (!(v.optString("live_status").let { it.isBlank() || it == "is_live" })) emptyList<LiveItem>()
                else {
                // Uses the last element of the thumbnails array. When there is none, thumb falls
                // back to the hqdefault image built from the video id.
                val th = v.optJSONArray("thumbnails")?.optJSONObject(v.optJSONArray("thumbnails")!!.length() - 1)?.optString("url")
                listOf(LiveItem(
                platform = "YouTube",
                url = "https://www.youtube.com/watch?v=$id",
                title = v.optString("title"),
                user = v.optString("channel", v.optString("uploader", "")),
                game = if (game == "All games") "Gaming" else game,
                lang = if (lang == "Any") "" else lang,
                viewers = when {
                    // concurrent_view_count is preferred over view_count, so a stream ranks by
                    // current watchers when that key is present and by total views otherwise.
                    // viewers is null when neither key exists.
                    v.has("concurrent_view_count") -> v.optLong("concurrent_view_count")
                    v.has("view_count") -> v.optLong("view_count")
                    else -> null
                },
                thumb = th ?: "https://i.ytimg.com/vi/$id/hqdefault.jpg"))
            } } ?: emptyList()
        }
    }

    /**
     * The blocking HttpURLConnection work runs on Dispatchers.IO. A network or JSON failure throws
     * out of this function and is caught in load.
     */
    private suspend fun twitch(game: String, lang: String): List<LiveItem> = withContext(Dispatchers.IO) {
        val g = twitchGame[game]
        // Without a mapped game the query asks for top-level streams. With one it nests streams
        // under game(name:...), which is why holder below reads either data or data.game.
        val gql = if (g == null) "query{streams(first:25){edges{node{title viewersCount previewImageURL(width:640,height:360) broadcaster{login displayName} game{name}}}}}"
                  else "query{game(name:\"$g\"){streams(first:25){edges{node{title viewersCount previewImageURL(width:640,height:360) broadcaster{login displayName} game{name}}}}}}"
        val base = "https://gql.twitch.tv/gql"
        val conn = (URL(base).openConnection() as HttpURLConnection).apply {
            // The connection gets up to 15 s to connect and 20 s for each read.
            requestMethod = "POST"; doOutput = true; connectTimeout = 15000; readTimeout = 20000
            setRequestProperty("Client-ID", TWITCH_CLIENT); setRequestProperty("Content-Type", "application/json")
        }
        // The request body is {"query": gql}, and JSONObject escapes the quotes embedded in the
        // game query.
        conn.outputStream.use { it.write(JSONObject().put("query", gql).toString().toByteArray()) }
        val j = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        val data = j.optJSONObject("data") ?: return@withContext emptyList()
        // If the named game returns no game object, the result is an empty list.
        val holder = if (g == null) data else (data.optJSONObject("game") ?: return@withContext emptyList())
        val edges = holder.optJSONObject("streams")?.optJSONArray("edges") ?: return@withContext emptyList()
        (0 until edges.length()).mapNotNull { i ->
            val n = edges.optJSONObject(i)?.optJSONObject("node") ?: return@mapNotNull null
            // Streams without a broadcaster login are skipped, because the channel URL is built
            // from the login.
            val login = n.optJSONObject("broadcaster")?.optString("login") ?: return@mapNotNull null
            if (login.isBlank()) return@mapNotNull null
            // optLong makes viewers 0 rather than null when viewersCount is missing. game falls
            // back to the requested label when the node has no game, and thumb is null when
            // previewImageURL is empty.
            LiveItem(
                platform = "Twitch",
                url = "https://www.twitch.tv/$login",
                title = n.optString("title"),
                user = n.optJSONObject("broadcaster")?.optString("displayName", login) ?: login,
                game = n.optJSONObject("game")?.optString("name") ?: game,
                lang = "",
                viewers = n.optLong("viewersCount"),
                thumb = n.optString("previewImageURL").takeIf { it.isNotBlank() })
        }
    }

}
