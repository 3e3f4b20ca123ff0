/*
 * Holds metadata for one video: title, optional duration, live flag, heatmap, caption tracks keyed
 * by language code, stream sources and extractor name. Derived properties read the caption keys
 * and page URL each time rather than storing extra fields.
 */
package com.mivivel.clipping

data class VideoInfo(
    val title: String,
    val durationSec: Int?,
    val thumbnail: String?,
    val isLive: Boolean,
    val heatmap: List<HeatPoint>,
    val captionTracks: Map<String, String>,
    val webpageUrl: String,
    val sources: List<StreamSrc>,   // how to pull video+audio
    val extractor: String,
    val channel: String = ""   // creator / uploader name
) {
    /** Original-language caption code (e.g. "hi", "en"), taken from a "-orig" caption track key. */
    val origLang: String?
        get() = captionTracks.keys.firstOrNull { it.endsWith("-orig") }?.removeSuffix("-orig")

    /** True if this comes from Twitch. */
    fun isTwitch(): Boolean =
        extractor.contains("twitch", ignoreCase = true) || webpageUrl.contains("twitch.tv")

    /** The Twitch channel/streamer handle, from the page URL. */
    val twitchChannel: String?
        get() {
            // Checking the source first stops a non-Twitch URL from ever yielding a handle.
            if (!isTwitch()) return null
            val m = Regex("""twitch\.tv/([A-Za-z0-9_]+)""").find(webpageUrl) ?: return null
            val c = m.groupValues[1]
            // Section names are not handles, so twitch.tv/videos/123 gives null.
            return if (c.lowercase() in setOf("videos", "clip", "directory")) null else c
        }
}
