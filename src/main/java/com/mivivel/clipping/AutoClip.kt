/*
 * Finds clip moments automatically by gathering replay heat, captions and audio loudness, scoring
 * candidate starts, and swapping them in for nearby moments. Progress text is updated at each
 * stage, and autoRunning is always cleared at the end.
 */
package com.mivivel.clipping

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

suspend fun MainViewModel.runAutoClip(info0: VideoInfo, total: Int, dur: Int, count: Int) {
    try {
        var info = info0
        autoMsg = "Checking what viewers rewatched most…"
        // Heat is fetched only when it is empty and the video is not Twitch; a non-empty result
        // also updates the stored info.
        if (info.heatmap.isEmpty() && !info.isTwitch()) {
            val fetched = Heat.fetch(info.webpageUrl)
            if (fetched.isNotEmpty()) info = info.copy(heatmap = fetched).also { this.info = it }
        }
        autoProgress = 0.1f
        autoMsg = "Reading captions…"
        val transcript = if (info.captionTracks.isNotEmpty()) transcript(info) else null

        autoProgress = 0.2f
        // Loudness stays cached in loud; progress p maps into 0.2–0.95, so p=0.5 gives 0.575.
        if (loud == null) {
            autoMsg = "Listening for hype moments (audio)…"
            loud = Engine.loudness(ctx, info) { p -> viewModelScope.launch { emitScanProgress("Listening for hype moments… ${(p * 100).toInt()}%", 0.2f + p * 0.75f) } }
        }
        // Cancel stops the scan: heat or captions alone must not add clips after it.
        if (Engine.cancelled) return

        val sig = Smart.Signals(info.heatmap, transcript, loud)
        if (sig.empty) { toast = "Couldn't analyse this video. Try the player to pick moments."; return }

        scoreDist = Smart.distribution(total, dur, sig)
        val found = Smart.autoFind(total, dur, sig, count)

        clearDefault()
        // Existing moments starting within dur seconds of any found start are dropped as
        // duplicates.
        moments.removeAll { m -> found.any { kotlin.math.abs(it.first - m.startSec) < dur } }

        var added = 0
        found.forEach { (st, sc) ->
            if (moments.size >= MAX_CLIPS) return@forEach
            // Duration is capped at the video's end but kept at least 5, so total 100, start 97
            // and dur 30 gives 5.
            moments += Moment(id = nextId++, startSec = st, durSec = minOf(dur, total - st).coerceAtLeast(5), score = Smart.percentile(sc, scoreDist))
            added++
        }
        userTouched = true

        val mode = listOfNotNull(
            if (info.heatmap.isNotEmpty()) "Most replayed" else null,
            if (loud != null) "audio hype" else null,
            if (transcript != null) "captions" else null
        ).joinToString(" + ")

        autoProgress = 1f
        autoMsg = "Found $added best clips using $mode"
        toast = "✨ $added clips ready — tap Next: Layout"
    } catch (e: Exception) {
        autoMsg = "Auto Clip failed: ${e.message?.take(100)}"
    } finally { autoRunning = false }
}
