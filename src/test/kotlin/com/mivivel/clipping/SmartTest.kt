/*
 * The rules Auto Clip and the moment scores rest on: which windows win, where picks may fall, and
 * what a percentile can be.
 */
package com.mivivel.clipping

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SmartTest {
    // 300 s of quiet talk with a shout from 200 to 230 s.
    private val loud = FloatArray(300) { if (it in 200 until 230) -5f else -40f + it % 7 }

    @Test fun loudOrReplayedWindowOutranksQuietOne() {
        // Only the loudness array is given; the window at 200 covers the shout, the one at 50 only
        // quiet talk.
        val byLoud = Smart.Signals(emptyList(), null, loud)
        assertTrue(Smart.score(200, 30, byLoud) > Smart.score(50, 30, byLoud))
        // Heat of 0.9 over 100..130 s against 0.1 before it.
        val byHeat = Smart.Signals(listOf(HeatPoint(0.0, 100.0, 0.1), HeatPoint(100.0, 130.0, 0.9)), null, null)
        assertTrue(Smart.score(100, 30, byHeat) > Smart.score(20, 30, byHeat))
        // Three words fall inside the 55..85 window, one a shout and one Devanagari; the 0..30
        // window holds only "so".
        val words = listOf(CapWord(60.0, "bhai"), CapWord(62.0, "clutch!"), CapWord(64.0, "क्या"), CapWord(10.0, "so"))
        val byWords = Smart.Signals(emptyList(), words, null)
        assertTrue(Smart.score(55, 30, byWords) > Smart.score(0, 30, byWords))
    }

    @Test fun picksDoNotOverlapAndStayInside() {
        val sig = Smart.Signals(emptyList(), null, loud)
        val picks = Smart.autoFind(300, 30, sig, 5)
        assertEquals(5, picks.size)
        assertTrue(picks.any { it.first in 190..210 })
        // Each start is at least one clip length after the previous one, so picks come sorted and
        // never overlap.
        picks.zipWithNext { a, b -> assertTrue(b.first - a.first >= 30) }
        // 270 is the last start at which a 30 s clip still ends by 300.
        assertTrue(picks.all { it.first in 0..270 })
        // A video shorter than the clip gives the one window at 0.
        assertEquals(listOf(0), Smart.autoFind(20, 30, Smart.Signals(emptyList(), null, loud.copyOf(20)), 3).map { it.first })
    }

    @Test fun percentileBounds() {
        val dist = Smart.distribution(300, 30, Smart.Signals(emptyList(), null, loud))
        assertEquals(100, Smart.percentile(dist.max(), dist))
        assertEquals(0, Smart.percentile(dist.min(), dist))
        // Scores below the lowest or above the highest clamp to 0 and 100.
        assertEquals(listOf(0, 100), listOf(Smart.percentile(-1, dist), Smart.percentile(1000, dist)))
        assertNull(Smart.percentile(50, emptyList()))
        // A zero-length video yields an empty distribution, hence no percentile.
        assertNull(Smart.percentile(50, Smart.distribution(0, 30, Smart.Signals(emptyList(), null, loud))))
    }

    @Test fun nanHeatAndShortLoudnessAreSurvived() {
        val heat = listOf(HeatPoint(0.0, 50.0, Double.NaN), HeatPoint(Double.NaN, 60.0, 1.0), HeatPoint(50.0, 80.0, 1.0))
        val sig = Smart.Signals(heat, null, loud.copyOf(100))
        val dist = Smart.distribution(300, 30, sig)
        // One score per start from 0 to 270: 300 - 30 + 1 = 271.
        assertEquals(271, dist.size)
        assertTrue(dist.all { it in 0..100 })
        // The best start lies in 50..99: the shout at 200 is beyond the 100 s of loudness kept, so
        // the full heat over 50..80 wins.
        assertEquals(1, Smart.autoFind(300, 30, sig, 1).single().first / 50)
        // The window at 290 runs past both the video and the loudness data, yet still scores
        // within 0..100.
        assertTrue(Smart.score(290, 30, sig) in 0..100)
    }
}
