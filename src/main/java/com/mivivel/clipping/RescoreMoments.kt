/*
 * Recomputes the score distribution from the video's duration, heatmap and optional transcript
 * cues, then gives the matching moments fresh scores from scoreOf.
 */
package com.mivivel.clipping

// Rebuilds the score distribution (using transcript cues when captions exist)
// and rescores every moment that has no liveBack.

suspend fun MainViewModel.rescoreMoments(info: VideoInfo) {
    val cues = if (info.captionTracks.isNotEmpty()) transcript(info) else null
    // Without a duration, the previous scoreDist stays in place.
    info.durationSec?.let { scoreDist = Smart.distribution(it, 30, Smart.Signals(info.heatmap, cues, loud)) }
    for (i in moments.indices) {
        val m = moments[i]
        if (m.liveBack == null) {
            moments[i] = m.copy(score = scoreOf(m.startSec, m.durSec))
        }
    }
}
