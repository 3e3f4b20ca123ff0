/*
 * The rules the layout step and the render rest on: Filters.build's graph, Captions.applyEdits,
 * MetaGen's metadata, RenderClip's encoder fallback, outSize and failure, Gallery, and
 * FaceFinder's box around the face it picks.
 */
package com.mivivel.clipping

import android.app.Application
import android.content.ContentValues
import android.os.Environment
import android.provider.MediaStore.Video.Media
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * These tests call the rendering helpers directly, with no UI. Most of them need ffmpeg and
 * ffprobe on the PATH, and TestMedia's files in place.
 */
@RunWith(RobolectricTestRunner::class)
class RenderRulesTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Recreated on each access, so the folder exists before Filters.build writes text files such
     * as hook.txt, head.txt, credit.txt and cap0.txt into it. The tests read those files back
     * through text().
     */
    private val work get() = File(app.cacheDir, "graph").apply { mkdirs() }
    /**
     * Four caption words with their start times in seconds. The first three fall inside one
     * caption.
     */
    private val words = listOf(CapWord(0.2, "what"), CapWord(0.6, "a"), CapWord(1.0, "clutch"), CapWord(2.0, "bro"))

    @Before fun setUp() = TestMedia.setUp()

    /**
     * Builds a graph for a 180 × 320 canvas with "0:a" as the voice input. The 3.0 shows up as the
     * lt(t,3) limit on the hook that graphRules checks.
     */
    private fun graph(o: StyleOpts, ws: List<CapWord> = emptyList(), music: String? = null, mutes: List<Pair<Double, Double>> = emptyList()) =
        Filters.build(o, 180, 320, ws, mutes, work, 3.0, "0:a", music)
    private fun text(name: String) = File(work, name).readText()

    /**
     * Runs every Layout through ffmpeg, with BOLD captions for even ordinals and KARAOKE for odd
     * ones. The first input is a 1 s cut of the clip. The second loops without end and supplies
     * the "1:a" music, so the mix never runs short.
     */
    @Test fun everyLayoutsGraphRendersAVerticalClip() = Layout.entries.forEach { l ->
        val cap = if (l.ordinal % 2 == 0) CapStyle.BOLD else CapStyle.KARAOKE
        val f = graph(StyleOpts(layout = l, capStyle = cap, capLang = CapLang.EN, hook = "Wait", watermark = "@ryu", progressBar = true,
            credit = "Ryu", quality = Quality.FAST, color = ColorFx.CINEMA), words, "1:a", listOf(1.0 to 1.5))
        val out = File(work, "$l.mp4")
        TestMedia.ffmpeg("-t", "1", "-i", TestMedia.clip.path, "-stream_loop", "-1", "-i", TestMedia.clip.path,
            "-filter_complex", f.graph, "-map", "[vout]", "-map", f.audioOut!!, "-t", "1", out.path)
        // The layout's name is the failure message, so a failing run names the layout that broke.
        assertEquals("$l", listOf("video,180,320", "audio"), probe(out).first)
    }

    @Test fun graphRules() {
        // The cam box is kept inside the frame; the top 40 % (128 px) is the cam, the rest the game.
        val split = graph(StyleOpts(camRect = CamRect(.9f, -.1f, .3f, .3f), gameRect = CamRect(0f, 0f, .5f, .5f), proFinish = false))
        assertTrue(split.graph, split.graph.contains("[a]crop=w=in_w*0.300:h=in_h*0.300:x=in_w*0.700:y=in_h*0.000,scale=180:128:") &&
            split.graph.contains("[b]crop=w=in_w*0.500:h=in_h*0.500:x=in_w*0.000:y=in_h*0.000,scale=180:192:") && split.audioOut == null)
        // The bottom-left corner pins the cam box at x=0 and sets y so that the box's bottom meets
        // the frame's bottom.
        assertTrue(graph(StyleOpts(layout = Layout.CAM_BOX, corner = Corner.BL)).graph.contains("crop=w=in_w*0.300:h=in_h*0.300:x=0:y=in_h-out_h"))

        val hook = "POV you finally clutch it in the last zone of the map today"
        // In the GAME layout, the hook is limited to the first 3 s. It wraps into three lines, and
        // the words after "map" are dropped. With captions off there is no cap0.txt, and the
        // credit is not drawn.
        val game = graph(StyleOpts(layout = Layout.GAME, hook = hook, credit = "Ryu", capLang = CapLang.OFF), words).graph
        assertTrue(game.contains("enable='lt(t,3)'") && !game.contains("cap0.txt") && !game.contains("credit.txt"))
        assertEquals("POV you finally\nclutch it in the\nlast zone of the map", text("hook.txt"))
        // In the FRAME layout, the hook becomes head.txt with no time limit and wraps into wider
        // lines. The credit is cut to its first 40 characters, ending in "name h". Captions still
        // come through a subtitles filter.
        val frame = graph(StyleOpts(layout = Layout.FRAME, hook = hook, credit = "Full episode: a very long channel name here"), words).graph
        assertTrue(!frame.contains("lt(t,3)") && frame.contains("head.txt") && frame.contains("subtitles=filename="))
        assertEquals("POV you finally clutch\nit in the last zone of\nthe map today" to "Full episode: a very long channel name h", text("head.txt") to text("credit.txt"))

        // Bold captions are upper-cased. The first caption holds "what a clutch", while "bro" at
        // 2.0 s falls into a later one.
        graph(StyleOpts(capStyle = CapStyle.BOLD, capLang = CapLang.EN), words)
        assertEquals("WHAT A CLUTCH", text("cap0.txt"))
        // With ducking on, the music is sidechain-compressed under the voice. With ducking off,
        // the two are simply mixed with amix. A mute from 1.0 to 1.5 s becomes a zero volume
        // between those times.
        val duck = graph(StyleOpts(proFinish = false), music = "1:a").graph
        val mix = graph(StyleOpts(ducking = false, proFinish = false), music = "1:a", mutes = listOf(1.0 to 1.5)).graph
        assertTrue(duck.contains("[mus][asc]sidechaincompress") && !mix.contains("sidechaincompress") && mix.contains("[acen][mus]amix"))
        assertTrue(mix.contains("volume=volume=0:enable='between(t,1.000,1.500)'[acen]"))
    }

    @Test fun censorAndFindReplace() {
        val ws = listOf(CapWord(0.0, "What"), CapWord(0.4, "the"), CapWord(1.0, "FUCK!"), CapWord(3.0, "bro"), CapWord(3.5, "chutiyapa"))
        // The find text " BRO " matches "bro" despite its spaces and its case. An empty
        // replacement drops the word altogether, which is why four words remain.
        val (out, mutes) = Captions.applyEdits(ws, StyleOpts(censor = true, findText = " BRO ", replaceText = ""))
        assertEquals(listOf("What", "the", "F***", "c***"), out.map { it.text })
        // A bleep lasts until the next word, at most 0.8 s; the last word's 0.6 s.
        assertEquals(listOf("1.00-1.80", "3.50-4.10"), mutes.map { "%.2f-%.2f".format(it.first, it.second) })
        // Without censoring, "What" is replaced by "Wow" regardless of case, and no mutes are
        // produced.
        val (kept, none) = Captions.applyEdits(ws, StyleOpts(findText = "what", replaceText = "Wow"))
        assertEquals(listOf("Wow", "the", "FUCK!", "bro", "chutiyapa") to 0, kept.map { it.text } to none.size)
        // A Devanagari entry ending in a vowel sign is caught too.
        assertEquals(listOf("ह***"), Captions.applyEdits(listOf(CapWord(0.0, "हरामी!")), StyleOpts(censor = true)).first.map { it.text })
    }

    @Test fun metaGenTitlesTagsAndHashtags() {
        // The title's game and the channel's name both feed the output. The channel becomes the
        // hashtag "#ryuplays" in lower case with no space, and the tag "ryu plays". Counting each
        // tag's length plus 2, the tags total at most 480 characters.
        val g = MetaGen.generate("BGMI rank push day 3 | #shorts", "Ryu Plays", "what a clutch bro that was insane".split(" ").map { CapWord(1.0, it) }, 80, false, 1)
        assertTrue(g.titles.toString(), g.titles.size in 1..3 && g.titles.all { it.endsWith(" #shorts") } && g.titles[0].endsWith("| BGMI #shorts"))
        assertEquals(listOf("#shorts", "#bgmi", "#gaming", "#ryuplays", "#highlights"), g.hashtags.take(5))
        assertTrue(g.hashtags.size <= 7 && g.tags.containsAll(listOf("bgmi", "ryu plays", "clutch")) && g.tags.sumOf { it.length + 2 } <= 480)

        // With these arguments, every tag and hashtag is plain ASCII, even though the caption
        // words are Devanagari.
        val hi = MetaGen.generate("Insane clutch in the final circle", "Ryu", "क्या क्लच मारा भाई पागल".split(" ").map { CapWord(0.0, it) }, null, true, 2)
        assertTrue(hi.tags.toString(), (hi.tags + hi.hashtags).all { t -> t.all { it.code < 128 } })

        // An alias inside an ordinary word ("cod" in "code") names no game; a Devanagari keyword keeps its vowel sign.
        val code = MetaGen.generate("Debugging my code live", "Ryu", listOf(CapWord(0.0, "मारा")), null, false, 1)
        assertTrue(code.titles.toString(), code.titles[0].endsWith("| Gaming #shorts") && "मारा" in code.tags)

        // With the podcast niche, the middle part of a title split by "|" becomes the title "How
        // to Save Money | Podcast #shorts".
        val pod = MetaGen.generate("Ep 4 | How to Save Money | Guest", "", null, null, false, 1, Niche.PODCAST)
        assertTrue(pod.titles.toString(), "How to Save Money | Podcast #shorts" in pod.titles)
        assertEquals(listOf("#shorts", "#podcast", "#podcastclips", "#podcastshorts"), pod.hashtags.take(4))
    }

    @Test fun renderClipFallsBackToLibx264ForGoodAtTheOutSize() {
        // Reset so the first render tries the fast encoder again. Once that try fails, hwBroken
        // becomes true and later renders skip it.
        Engine.hwBroken = false
        val src = TestMedia.url(TestMedia.clip.name)
        val info = VideoInfo("Test clip", 20, null, false, emptyList(), emptyMap(), src, listOf(StreamSrc(src, emptyMap())), "Generic")
        val msgs = mutableListOf<String>()
        // Each render clears msgs first, so every check sees only the progress messages of that
        // render. The moment's id names both the output file and the job_<id> work folder.
        fun render(m: Moment, i: VideoInfo = info) = File(app.cacheDir, "r${m.id}.mp4").also { out -> msgs.clear()
            runBlocking { Engine.renderClip(app, i, m, StyleOpts(quality = Quality.FAST, capLang = CapLang.OFF), null, out) { _, s -> msgs += s } }
        }
        // Debian's ffmpeg has no h264_mediacodec: the first try fails and the clip is made with libx264.
        val (streams, dur) = probe(render(Moment(1, 4, 3)))
        assertTrue(msgs.toString(), Engine.hwBroken && "⚡ Fast render…" in msgs && "Rendering with standard encoder…" in msgs)
        assertTrue("$streams $dur", streams == listOf("video,720,1280", "audio") && dur in 2.9..3.2)
        assertEquals(listOf(1080 to 1350, 1080 to 1080, 1280 to 720),
            listOf(outSize(Quality.HIGH, Aspect.P45), outSize(Quality.ULTRA, Aspect.SQ), outSize(Quality.FAST, Aspect.H169)))
        // hwBroken is now set, so this render goes straight to cutting, with no "⚡" message.
        render(Moment(2, 0, 2))
        assertTrue(msgs.toString(), "Cutting clip…" in msgs && msgs.none { it.startsWith("⚡") })

        val gone = TestMedia.url("gone.mp4")
        // A source that answers 404 walks through both fallbacks before the error comes out, still
        // naming 404. Its job_3 work folder is removed afterwards.
        val e = assertThrows(RuntimeException::class.java) { render(Moment(3, 0, 2), info.copy(webpageUrl = gone, sources = listOf(StreamSrc(gone, emptyMap())))) }
        assertTrue(e.message, e.message!!.contains("404") && "Retrying with simple finish…" in msgs && "Fallback: downloading the section…" in msgs)
        assertFalse(File(app.cacheDir, "job_3").exists())
    }

    @Test fun gallerySavesListsAndDeletes() {
        // Two more rows are added to the media store. Gallery.list returns the saved clip and the
        // one in "Movies/RYU Clipping", but not the one in "Movies/Other".
        val uri = Gallery.save(app, TestMedia.clip, "RYU_a.mp4")
        for ((dir, name) in listOf("Movies/RYU Clipping" to "old.mp4", "Movies/Other" to "x.mp4"))
            app.contentResolver.insert(Media.EXTERNAL_CONTENT_URI, ContentValues().apply { put(Media.RELATIVE_PATH, dir); put(Media.DISPLAY_NAME, name) })
        val list = Gallery.list(app)
        assertEquals(setOf("RYU_a.mp4", "old.mp4"), list.map { it.name }.toSet())
        val a = list.first { it.uri == uri }
        assertTrue("$a", a.size == TestMedia.clip.length() && a.durationMs in 19_500..20_500)
        // The first delete returns true and the second returns false. The file and its list entry
        // are both gone afterwards.
        assertTrue(Gallery.delete(app, uri))
        assertFalse(Gallery.delete(app, uri) || galleryFile("RYU_a.mp4").exists() || Gallery.list(app).any { it.uri == uri })
    }

    @Test fun faceBoxFramesThePickedFace() {
        // Runs FaceFinder.find on a pool thread and blocks until it returns. The helper below
        // first makes a one-frame PNG from the photo through the given ffmpeg filter.
        fun find(f: File) = CompletableFuture.supplyAsync { FaceFinder.find(f) }.get()
        fun find(name: String, filter: String) = find(File(TestMedia.dir, "$name.png").also {
            TestMedia.ffmpeg("-i", LayoutStepTest.ASTRONAUT, "-filter_complex", filter, "-frames:v", "1", it.path)
        })
        // The face is about 0.18 of the photo wide, centred 0.44 across and 0.22 down.
        val r = find(File(LayoutStepTest.ASTRONAUT))!!
        assertTrue("$r", r.w == .6f && r.y == 0f && r.x in 0.12f..0.17f && r.h in 0.5f..0.6f)
        // A face off the centre (a facecam) wins over a centred one of the same size; its box snaps to the edge.
        val edge = find("two", "color=black:s=2048x512[bg];[bg][0]overlay=768:0[a];[a][0]overlay=1600:0")!!
        assertTrue("$edge", edge.x > .8f && kotlin.math.abs(edge.x + edge.w - 1f) < 1e-5f && edge.w in 0.12f..0.2f)
        // A face small against a tall frame still gets a box 0.12 of the frame high.
        val tall = find("tall", "pad=512:4096:0:0")!!
        assertTrue("$tall", tall.h == .12f && tall.w == .6f && tall.y == 0f)
        assertNull(find("helmet", "crop=256:256:256:256"))
        assertNull(find(File(TestMedia.dir, "broken.png").apply { writeText("no image") }))
    }

    companion object {
        /** Where the media provider keeps a clip saved to Movies/RYU-Clipper. */
        @Suppress("DEPRECATION")
        fun galleryFile(name: String) = File(Environment.getExternalStorageDirectory(), "Movies/RYU-Clipper/$name")
        /** ffprobe's "video,W,H", "audio" lines, then the length in seconds. */
        fun probe(f: File): Pair<List<String>, Double> {
            // With csv=p=0, ffprobe prints one line per stream and then the format's duration
            // last. dropLast and last split those two kinds of lines apart.
            val l = ProcessBuilder("ffprobe", "-v", "error", "-of", "csv=p=0", "-show_entries", "stream=codec_type,width,height:format=duration", f.path)
                .start().inputStream.bufferedReader().readLines()
            return l.dropLast(1) to l.last().toDouble()
        }
    }
}
