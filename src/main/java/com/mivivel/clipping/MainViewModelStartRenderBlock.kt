/*
 * Renders every queued job in the view model's job list in turn, saves each finished clip, and
 * reports the totals at the end. Before the loop, run picks one caption list for the whole video
 * and decides whether on-device AI transcription can fill gaps. Each job moves from WORKING to
 * DONE or FAILED, and progress callbacks from Engine reach the list through upd. Once the cancel
 * flag is set, the remaining jobs are marked FAILED without being rendered. The service is stopped
 * only after the loop has ended.
 */
package com.mivivel.clipping

import android.net.Uri
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class MainViewModelStartRenderBlock(
    private val opts: StyleOpts,
    private val model: MainViewModel,
    private val info: VideoInfo,
) {
    suspend fun run() {
        var caps: List<CapWord>? = null
        if (opts.capLang != CapLang.OFF) {
            // A fixed language with a non-AI source asks for words in that language, and AUTO with
            // a non-AI source uses the transcript instead. The AI source leaves caps null so that
            // every clip is transcribed.
            if (opts.capSource != CapSource.AI && opts.capLang != CapLang.AUTO) {
                caps = model.getWords(info, opts.capLang.code)
            } else if (opts.capSource != CapSource.AI) {
                caps = model.transcript(info)
            }
        }
        // AI captions need captions turned on, a source other than YOUTUBE, Whisper available and
        // an installed model, and all four must hold.
        val wantWhisper =
            opts.capLang != CapLang.OFF && opts.capSource != CapSource.YOUTUBE && Whisper.available && ModelStore.installed(model.ctx) != null
        // The toast is shown only when captions are wanted but neither fetched words nor AI can
        // supply them. Rendering still goes ahead without captions.
        if (opts.capLang != CapLang.OFF && caps == null && !wantWhisper) {
            model.toast = if (ModelStore.installed(model.ctx) == null) "No captions found. Download an AI model in Settings to caption any video (incl. Twitch)." else "No captions found — rendering without captions"
        }
        // The size is read once, so the loop covers only the jobs present when run starts.
        for (i in 0 until model.jobs.size) {
            if (Engine.cancelled) {
                model.jobs[i] = model.jobs[i].copy(state = JobState.FAILED, msg = "Cancelled")
                continue
            }
            model.jobs[i] = model.jobs[i].copy(state = JobState.WORKING, msg = "Starting…")
            val job = model.jobs[i]
            val clipFile = File(model.ctx.cacheDir, "out_${job.moment.id}.mp4")
            var tempClip: Engine.LiveClip? = null
            try {
                // A live moment first downloads a temporary clip. NotAvailable is rethrown with a
                // readable message, which the outer catch writes as the job's failure.
                if (job.moment.liveSq != null) {
                    tempClip = try {
                        Engine.liveClip(model.ctx, info, job.moment, opts.quality) { p, m ->
                            upd(i, p, m)
                        }
                    } catch (e: LiveHls.NotAvailable) {
                        throw RuntimeException("This moment is no longer available on the live stream (rewind window passed or DVR off).")
                    }
                }
                // Clips with a live rewind offset don't use the video-wide captions
                var wordsList = if (job.moment.liveBack == null) caps else null
                // AI transcription runs when the source is AI or this clip has no captions. A null
                // result keeps whatever list was there before.
                if (wantWhisper && (opts.capSource == CapSource.AI || wordsList == null)) {
                    val lang = when (opts.capLang) {
                        CapLang.EN -> "en"
                        CapLang.AUTO -> "auto"
                        else -> "hi"
                    }
                    wordsList = Engine.aiWords(model.ctx, info, job.moment, lang, tempClip) { m -> upd(i, 0.0f, m) } ?: wordsList
                }
                // A non-blank hook replaces the headline built from the first meta title.
                val titleText = if (opts.layout == Layout.FRAME) {
                    opts.hook.ifBlank { job.meta?.titles?.firstOrNull()?.let { model.headline(it) } ?: "" }
                } else {
                    ""
                }
                // Only FRAME keeps a credit. Other layouts clear the credit and leave the hook as
                // it was.
                val renderOpts = if (opts.layout == Layout.FRAME) {
                    opts.copy(hook = titleText, credit = creditFor(opts))
                } else {
                    opts.copy(credit = "")
                }
                Engine.renderClip(model.ctx, info, job.moment, renderOpts, wordsList, clipFile, tempClip) { p, m ->
                    upd(i, p, m)
                }
                val fileName = "RYU_${model.safe(info.title)}_${job.index}_${System.currentTimeMillis() / 1000}.mp4"
                val clipSource: Uri = withContext(Dispatchers.IO) {
                    model.saveRender(clipFile, fileName)
                }
                val moment = job.moment
                // Keep only the words that fall inside this clip's time range
                val clipWords = if (wordsList == null) {
                    null
                } else {
                    // For example, a moment that starts at 30 s and lasts 20 s keeps words with t
                    // from 30 up to but not including 50. Live rewind clips use an offset of 0, so
                    // their range is 0 up to durSec.
                    val offset = if (moment.liveBack != null) 0.0 else moment.startSec.toDouble()
                    wordsList.filter { it.t >= offset && it.t < moment.durSec + offset }
                }
                val meta = MetaGen.generate(
                    info.title,
                    info.channel,
                    clipWords,
                    moment.score,
                    opts.capLang == CapLang.HINGLISH || opts.capLang == CapLang.HINDI,
                    job.index,
                    model.niche,
                )
                MetaStore.save(model.ctx, clipSource.toString(), meta)
                model.jobs[i] = model.jobs[i].copy(state = JobState.DONE, progress = 1.0f, msg = "Saved to Gallery → Movies/RYU-Clipper", uri = clipSource, meta = meta)
            } catch (e: Exception) {
                // Only the last 250 characters of the error message are kept.
                val msg = if (Engine.cancelled) "Cancelled" else "Fail: ${e.message?.takeLast(250)}"
                model.jobs[i] = model.jobs[i].copy(state = JobState.FAILED, msg = msg)
            } finally {
                // This cleanup runs on success and on failure alike, removing the cache render and
                // any live temp clip.
                clipFile.delete()
                tempClip?.file?.delete()
            }
        }
        model.rendering = false
        RenderService.stop(model.ctx)
        val done = model.jobs.count { it.state == JobState.DONE }
        RenderService.notifyDone(model.ctx, done, model.jobs.size)
        model.toast = if (done == 0) "No clips were made — see the error under each clip" else "$done/${model.jobs.size} clips ready 🎉"
        model.refreshClips()
    }

    // Posts a progress update for job i on the view model's scope
    private fun upd(i: Int, progress: Float, message: String) {
        model.viewModelScope.launch {
            model.updateRenderJob(i, progress, message)
        }
    }

    /**
     * A credit of "-" turns the credit off. A blank credit falls back to "Full episode: " plus the
     * channel, or to empty when the channel is blank, and any other value is used as it is.
     */
    private fun creditFor(opts: StyleOpts): String {
        return if (opts.credit == "-") "" else opts.credit.ifBlank { info.channel.takeIf { it.isNotBlank() }?.let { "Full episode: $it" } ?: "" }
    }
}
