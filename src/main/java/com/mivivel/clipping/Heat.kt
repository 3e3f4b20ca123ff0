/*
 * Builds heat points for a YouTube video by downloading its watch page and pulling marker entries
 * out of the embedded JSON with regular expressions. fetch runs on the IO dispatcher and returns
 * an empty list when the URL has no id, the request fails or nothing parses.
 */
package com.mivivel.clipping

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

object Heat {
    // Reads the heat-map markers from the YouTube watch page.
    private val ID = Regex(
        """(?:v=|youtu\.be/|/live/|/shorts/|/embed/)([A-Za-z0-9_-]{11})""",
    )

    /**
     * Takes the 11 characters after v=, youtu.be/, /live/, /shorts/ or /embed/; for
     * youtu.be/abc123DEF45 it returns abc123DEF45.
     */
    fun videoId(url: String): String? = ID.find(url)?.groupValues?.get(1)

    suspend fun fetch(url: String): List<HeatPoint> = withContext(Dispatchers.IO) {
        val id = videoId(url) ?: return@withContext emptyList()
        val html = try {
            val conn = URL("https://www.youtube.com/watch?v=$id&hl=en").openConnection()
                as HttpURLConnection
            conn.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/126.0 Safari/537.36",
            )
            conn.setRequestProperty("Accept-Language", "en-US,en;q=0.9")
            conn.setRequestProperty("Cookie", "CONSENT=YES+1")
            conn.connectTimeout = 15000; conn.readTimeout = 20000
            conn.inputStream.bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            return@withContext emptyList()
        }
        try {
            val pts = mutableListOf<HeatPoint>()
            val a = Regex("\"startMillis\":\"(\\d+)\",\"durationMillis\":\"(\\d+)\",\"intensityScoreNormalized\":([0-9.eE+-]+)")
            for (m in a.findAll(html)) {
                // Milliseconds become seconds: startMillis 12000 and durationMillis 3000 give a
                // point from 12.0 to 15.0.
                val s = m.groupValues[1].toDouble() / 1000
                val d = m.groupValues[2].toDouble() / 1000
                pts.add(HeatPoint(s, s + d, m.groupValues[3].toDoubleOrNull() ?: 0.0))
            }
            // The second, unquoted field layout is tried only when the first pattern found
            // nothing.
            if (pts.isEmpty()) {
                val b = Regex(
                    "\"timeRangeStartMillis\":(\\d+),\"markerDurationMillis\":(\\d+)," +
                        "\"heatMarkerIntensityScoreNormalized\":([0-9.eE+-]+)",
                )
                for (m in b.findAll(html)) {
                    val s = m.groupValues[1].toDouble() / 1000
                    val d = m.groupValues[2].toDouble() / 1000
                    pts.add(HeatPoint(s, s + d, m.groupValues[3].toDoubleOrNull() ?: 0.0))
                }
            }
            // Keeps the first point seen for each start time, then orders the points by start.
            pts.distinctBy { it.start }.sortedBy { it.start }
        } catch (_: Exception) {
            emptyList()
        }
    }
}
