/*
 * Turns caption JSON into timed words and prepares them for a clip. parseJson3 builds a
 * time-sorted word list, and clipWords cuts it to the clip window and rebases its times.
 * applyEdits rewrites or censors words, and group or chunks pack words into short on-screen lines.
 * pickTrack picks the track to load, and search scans the whole word list.
 */
package com.mivivel.clipping

import org.json.JSONObject

object Captions {

    /**
     * Prefers the lang-orig key, then the exact lang key, then any key starting with lang-, then
     * any -orig track of another language; returns null only when none match.
     */
    fun pickTrack(tracks: Map<String, String>, lang: String): String? {
        return tracks["$lang-orig"] ?: tracks[lang]
            ?: tracks.entries.firstOrNull { it.key.startsWith("$lang-") }?.value
            ?: tracks.entries.firstOrNull { it.key.endsWith("-orig") }?.value
    }

    fun parseJson3(txt: String): List<CapWord> {
        val out = mutableListOf<CapWord>()
        val ev = JSONObject(txt).optJSONArray("events") ?: return out
        for (i in 0 until ev.length()) {
            val o = ev.getJSONObject(i)
            val sg = o.optJSONArray("segs") ?: continue
            val base = o.optLong("tStartMs", 0) / 1000.0
            val d = o.optLong("dDurationMs", 0) / 1000.0
            // A single segment has no per-word timing, so its words are spread evenly over the
            // event: 4 words over 2.0s start at +0, 0.5, 1.0 and 1.5s; with no duration they step
            // 0.4s apart.
            if (sg.length() == 1) {
                val words = sg.getJSONObject(0).optString("utf8").trim().split(Regex("\\s+"))
                    .filter { it.isNotBlank() }
                if (words.isNotEmpty()) {
                    val step = if (d > 0) d / words.size else 0.4
                    for ((j, w) in words.withIndex()) out += CapWord(base + j * step, w)
                }
            } else {
                for (j in 0 until sg.length()) {
                    val s = sg.getJSONObject(j)
                    val t = s.optString("utf8").trim()
                    if (t.isNotEmpty()) out += CapWord(base + s.optLong("tOffsetMs", 0) / 1000.0, t)
                }
            }
        }
        // Sorting keeps the time order that group and search rely on.
        if (out.size > 1) out.sortBy { it.t }
        return out
    }

    fun clipWords(words: List<CapWord>, start: Double, dur: Double, hinglish: Boolean): List<CapWord> =
        words.filter { it.t >= start - 0.05 && it.t < start + dur }.map {
            CapWord((it.t - start).coerceAtLeast(0.0), if (hinglish) Translit.toRoman(it.text) else it.text)
        }

    fun group(ws: List<CapWord>, dur: Double): List<Pair<List<CapWord>, Double>> {
        val out = mutableListOf<Pair<List<CapWord>, Double>>()
        var i = 0
        while (i < ws.size) {
            var j = i
            var chars = ws[i].text.length
            // A line grows to at most 3 words, stays under 16 characters, and takes each next word
            // only if it follows within 1s.
            while (j + 1 < ws.size && (j - i) < 2 && chars + ws[j + 1].text.length < 16 && ws[j + 1].t - ws[j].t < 1.0) {
                j++; chars += ws[j].text.length + 1
            }
            val st = ws[i].t
            // A line ends at the next word's start, or 0.8s after its last word, capped at
            // start+2.5s and at dur: start 3.0 with the next word at 6.0 ends at 5.5. Lines ending
            // at or before their start are dropped.
            val en = minOf(if (j + 1 < ws.size) ws[j + 1].t else ws[j].t + 0.8, st + 2.5, dur)
            if (en > st) out += ws.subList(i, j + 1).toList() to en
            i = j + 1
        }
        return out
    }

    /** Groups adjacent words the same way group() does and joins each group's text into a chunk. */
    fun chunks(ws: List<CapWord>, dur: Double): List<CapChunk> =
        group(ws, dur).map { (cs, en) -> CapChunk(cs.first().t, en, cs.joinToString(" ") { it.text }) }

    /** Apply find/replace and censor to the word stream; returns edited words + bleep windows. */
    fun applyEdits(ws: List<CapWord>, o: StyleOpts):
        Pair<List<CapWord>, List<Pair<Double, Double>>> {
        val censor = mutableListOf<Pair<Double, Double>>()
        val fx = o.findText.trim()
        val out = ws.mapIndexed { i, w ->
            var t = w.text
            // Matching is case-insensitive, and a word emptied by the replacement is removed by
            // the filter below.
            if (fx.isNotEmpty() && t.contains(fx, true)) t = t.replace(fx, o.replaceText.trim(), true)
            if (o.censor && Words.isSwear(t)) {
                // The bleep lasts until the next word starts, at most 0.8s; the last word gets
                // 0.6s.
                val e = if (i + 1 < ws.size) minOf(ws[i + 1].t, w.t + 0.8) else w.t + 0.6
                censor += w.t to e
                t = t.take(1) + "***"
            }
            CapWord(w.t, t)
        }.filter { it.text.isNotBlank() }
        return out to censor
    }

    /** Every offset where the query appears (phrase-aware), each with context, capped at 40.
     *  Hits < 8s apart collapse to one (the first). */
    fun search(words: List<CapWord>, query: String): List<Pair<Double, String>> {
        val q = query.trim().lowercase()
        if (q.isEmpty() || words.isEmpty()) return emptyList()
        // Queries with Devanagari characters match the raw words; other queries match
        // transliterated words.
        val devanagari = q.any { it.code in 0x0900..0x097F }
        val text = words.map { if (devanagari) it.text else Translit.toRoman(it.text) }
            .map { it.lowercase() }
        val joined = StringBuilder()
        val starts = IntArray(text.size)
        // Each word's offset in the space-joined text lets a phrase match map back to the word it
        // starts in.
        text.forEachIndexed { k, s -> starts[k] = joined.length; joined.append(s).append(' ') }
        val full = joined.toString()
        val hits = mutableListOf<Pair<Double, String>>()
        var from = full.indexOf(q)
        var lastKept = -100.0
        while (from >= 0 && hits.size < 40) {
            val idx = starts.indexOfLast { it <= from }.coerceAtLeast(0)
            val t = words[idx].t
            // Hits within 8s of the last kept hit are skipped, so hits at 5s, 10s and 14s keep 5s
            // and 14s. Skipped hits don't count toward the cap of 40.
            if (t - lastKept > 8) {
                // Context is up to 3 words before the hit and 8 words from the hit onward.
                hits += t to text.subList((idx - 3).coerceAtLeast(0), minOf(text.size, idx + 9)).joinToString(" ")
                lastKept = t
            }
            from = full.indexOf(q, from + q.length)
        }
        return hits
    }
}
