/*
 * Holds the shared clip limit plus helpers that format and parse timestamps, pull a URL from text
 * and size the video output.
 */
package com.mivivel.clipping

import java.util.Locale

/** Max clips kept at once. */
const val MAX_CLIPS = 100

/**
 * Compact timestamp:
 *   <1h   → m:ss   (e.g. 0:05, 1:25)
 *   ≥1h   → h:mm:ss (e.g. 1:00:05)
 */
fun fmtTime(sec: Int): String {
    val h = sec / 3600
    val m = (sec % 3600) / 60
    val s = sec % 60
    return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s)
           else String.format(Locale.US, "%d:%02d", m, s)
}

/**
 * Parse a compact timestamp back to seconds — accepts "m:ss", "h:mm:ss", and plain
 * "ss" too. Returns null if unparseable or negative.
 */
fun parseTime(t: String): Int? {
    val parts = t.trim().split(":")
    if (parts.isEmpty() || parts.size > 3) return null
    var total = 0
    for (p in parts) {
        val n = p.trim().toIntOrNull()?.takeIf { it >= 0 } ?: return null
        // Each part shifts the total by 60, so "1:02:03" gives (1*60+2)*60+3 = 3723; parts above
        // 59 are still accepted.
        total = total * 60 + n
    }
    return total
}

/** Pull the first http(s) URL out of a pasted message. */
fun extractUrl(text: String): String? =
    Regex("https?://\\S+").find(text)?.value

/**
 * Rounds down to even, e.g. 405 becomes 404.
 */
private fun outSizeEven(v: Int) = (v / 2) * 2

/** Output width and height for the quality and aspect, with the computed side rounded down to even. */
fun outSize(q: Quality, a: Aspect): Pair<Int, Int> {
    // For H169 the base is the height and the width is derived from it, e.g. base 720 gives
    // 1280x720; for other aspects the base is the width.
    val w = when (a) { Aspect.H169 -> outSizeEven(q.base * 16 / 9); else -> q.base }
    val h = when (a) { Aspect.H169 -> q.base; else -> outSizeEven(q.base * a.rh / a.rw) }
    return w to h
}
