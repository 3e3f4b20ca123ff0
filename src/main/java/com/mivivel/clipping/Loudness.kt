/*
 * Finds an audio input for the page and runs the shared PCM loudness pass over it.
 */
package com.mivivel.clipping

import android.content.Context

/**
 * Computes a loudness curve over the video's duration with [Engine.pcmLoudness].
 *
 * Prefers the worst audio-only format from the page; if that lookup fails or yields nothing, the
 * last of the video's known sources is used. Returns null without a duration or a source.
 */
suspend fun loudnessWorker(
    info: VideoInfo,
    ctx: Context,
    onProgress: (Float) -> Unit,
): FloatArray? {
    // The duration is needed first because both inputArgs and pcmLoudness receive it.
    val dur = info.durationSec ?: return null
    Engine.init(ctx)
    val audio = try {
        Engine.parseSources(Engine.ytJson(info.webpageUrl, "wa[acodec!=none]/ba/worst")).lastOrNull()
    } catch (e: Exception) {
        // Any exception from the lookup counts the same as an empty result, so the fallback chain
        // continues.
        null
    } ?: info.sources.lastOrNull() ?: return null

    val input = Engine.inputArgs(audio, null, dur)
    return Engine.pcmLoudness(ctx, input, dur, onProgress)
}
