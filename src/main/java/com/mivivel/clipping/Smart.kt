/*
 * Moment scoring. Each signal is spread over whole seconds once: replay heat (scaled between the
 * video's lowest and highest point), speech and hype words, and loudness as a rank against every
 * other second of the same video. A window's raw score is a 0..100 mix of the signals present;
 * percentile turns it into a rank against the windows of the whole video.
 */
package com.mivivel.clipping

object Smart {
    class Signals(heat: List<HeatPoint>, words: List<CapWord>?, loud: FloatArray?) {
        // Points with a NaN time or value are left out rather than scored as anything.
        private val hp = heat.filter { it.start.isFinite() && it.end.isFinite() && it.value.isFinite() && it.end > it.start }
        private val ws = words?.filter { it.t.isFinite() && it.t >= 0 }
        val empty = hp.isEmpty() && ws.isNullOrEmpty() && (loud == null || loud.isEmpty())

        /** Heat per second, 0..1. */
        internal val heatAt = DoubleArray(if (hp.isEmpty()) 0 else hp.maxOf { it.end }.toInt() + 1).also { h ->
            val byValue = hp.sortedWith(HeatPointValueDescComparator())
            val hi = byValue.firstOrNull()?.value ?: 0.0
            val lo = byValue.lastOrNull()?.value ?: 0.0
            for (p in hp) {
                val v = if (hi > lo) (p.value - lo) / (hi - lo) else 1.0
                for (i in p.start.toInt().coerceAtLeast(0) until h.size) {
                    if (i >= p.end) break
                    h[i] = (h[i] + v * (minOf(p.end, i + 1.0) - maxOf(p.start, i.toDouble()))).coerceAtMost(1.0)
                }
            }
        }
        internal val talkAt = IntArray(ws?.maxOfOrNull { it.t.toInt() + 1 } ?: 0).also { a -> ws?.forEach { a[it.t.toInt()]++ } }
        internal val hypeAt = IntArray(talkAt.size).also { a -> ws?.forEach { if (Words.isHype(Translit.toRoman(it.text))) a[it.t.toInt()]++ } }

        /** Loudness per second as a rank among all seconds: 0 the quietest, 1 the loudest. */
        internal val loudAt: DoubleArray = loud?.let { l ->
            val sorted = l.sorted()
            // The comparator never answers 0, so the search returns -(seconds quieter than x) - 1.
            DoubleArray(l.size) { i -> -(sorted.binarySearch { if (it < l[i]) -1 else 1 } + 1) / maxOf(1.0, l.size - 1.0) }
        } ?: DoubleArray(0)
    }

    private const val W_HEAT = 0.45
    private const val W_LOUD = 0.30
    private const val W_WORDS = 0.25

    /** Raw score 0..100 of [start, start + dur); seconds past the heat or words add nothing. */
    fun score(start: Int, dur: Int, sig: Signals): Int {
        if (sig.empty) return 0
        val d = dur.coerceAtLeast(1)
        val s = start.coerceAtLeast(0)
        val range = s until s + d
        var sum = 0.0
        var weight = 0.0
        if (sig.heatAt.isNotEmpty()) {
            sum += W_HEAT * range.sumOf { sig.heatAt.getOrElse(it) { 0.0 } } / d; weight += W_HEAT
        }
        if (sig.talkAt.isNotEmpty()) {
            val words = range.sumOf { sig.talkAt.getOrElse(it) { 0 } }
            val hype = range.sumOf { sig.hypeAt.getOrElse(it) { 0 } }
            // Saturates at about 3 words a second and a hype word every 5 seconds.
            val w = 0.4 * minOf(1.0, words / (3.0 * d)) + 0.6 * minOf(1.0, hype * 5.0 / d)
            sum += W_WORDS * w; weight += W_WORDS
        }
        if (sig.loudAt.isNotEmpty()) {
            // Mean and peak rank of the seconds that were measured; none measured is neutral.
            val ranks = range.mapNotNull { sig.loudAt.getOrNull(it) }
            val l = if (ranks.isEmpty()) 0.5 else 0.7 * ranks.average() + 0.3 * ranks.max()
            sum += W_LOUD * l; weight += W_LOUD
        }
        return if (weight == 0.0) 0 else (100 * sum / weight).toInt().coerceIn(0, 100)
    }

    /** (start, raw score) for every start whose window fits in the video; at least start 0. */
    private fun windows(total: Int, dur: Int, sig: Signals): List<Pair<Int, Int>> =
        if (total <= 0 || sig.empty) emptyList()
        else (0..maxOf(0, total - dur)).map { it to score(it, dur, sig) }

    fun distribution(total: Int, dur: Int, sig: Signals): List<Int> = windows(total, dur, sig).map { it.second }

    /** The best [count] windows, at least [dur] seconds apart, in start order. */
    fun autoFind(total: Int, dur: Int, sig: Signals, count: Int): List<Pair<Int, Int>> {
        val picks = mutableListOf<Pair<Int, Int>>()
        for (w in windows(total, dur, sig).sortedByDescending { it.second }) {
            if (picks.size >= count) break
            if (picks.none { kotlin.math.abs(it.first - w.first) < dur }) picks += w
        }
        return picks.sortedWith(pairFirstComparator())
    }

    /** Share of the other windows that [raw] beats, 0..100 (ties left out); null without any. */
    fun percentile(raw: Int, dist: List<Int>): Int? {
        if (dist.isEmpty()) return null
        val below = dist.count { it < raw }
        val unequal = below + dist.count { it > raw }
        return if (unequal == 0) 50 else Math.round(100.0 * below / unequal).toInt()
    }
}
