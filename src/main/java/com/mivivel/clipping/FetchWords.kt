/*
 * Picks a caption track URL for the language, downloads it over HTTP and parses it as json3 words;
 * a missing track, a network or parse error, or an empty result gives null.
 */
package com.mivivel.clipping

/** Pull & parse the chosen language's timed words for a video. */
fun fetchWordsWorker(info: VideoInfo, lang: String): List<CapWord>? {
    val track = Captions.pickTrack(info.captionTracks, lang) ?: return null
    val body = try {
        val u = java.net.URL(track)
        val c = (u.openConnection() as java.net.HttpURLConnection).apply {
            setRequestProperty("User-Agent", Engine.UA)
            // Allows 15 s to connect and 30 s to read.
            connectTimeout = 15000; readTimeout = 30000
        }
        c.inputStream.bufferedReader().use { it.readText() }
    } catch (e: Exception) { return null }
    return try { Captions.parseJson3(body).takeIf { it.isNotEmpty() } } catch (e: Exception) { null }
}
