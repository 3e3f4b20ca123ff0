/*
 * Builds one FFmpeg filter graph string that turns a source video into a styled vertical clip. The
 * layout branch always produces the stream [lay]. A finishing chain turns it into [base]. Optional
 * overlays are then chained one after another through the `cur` label and end in [vout]. Text for
 * drawtext and subtitles is written as files into `work` as a side effect. The returned
 * FilterResult holds the graph and either an audio output label or null when the audio can pass
 * through untouched.
 */
package com.mivivel.clipping

import java.io.File
import java.util.Locale
import kotlin.math.max

object Filters {

    // Truncates to an integer and rounds down to an even value.
    private fun toEven(x: Double): Int = x.toInt() / 2 * 2

    /**
     * Locale.US forces a '.' decimal separator, because FFmpeg expressions would misparse a ','.
     * For example, 0.5 becomes "0.500".
     */
    private fun f3(x: Double): String = "%.3f".format(Locale.US, x)

    /**
     * Clamps the normalised rect so it stays inside the frame. Width and height are kept between
     * 0.05 and 1, then the origin is limited by them. For example, x=0.9 with w=0.3 gives x=0.7.
     */
    private fun rectCrop(r: CamRect): String {
        val w = r.w.coerceIn(0.05f, 1f)
        val h = r.h.coerceIn(0.05f, 1f)
        val x = r.x.coerceIn(0f, 1f - w)
        val y = r.y.coerceIn(0f, 1f - h)
        return "crop=w=in_w*${f3(w.toDouble())}:h=in_h*${f3(h.toDouble())}" +
            ":x=in_w*${f3(x.toDouble())}:y=in_h*${f3(y.toDouble())}"
    }

    /** Camera crop: manual rect when present, otherwise a region in the chosen corner. */
    private fun camCrop(o: StyleOpts): String {
        o.camRect?.let { return rectCrop(it) }
        // TR and BR anchor the crop to the right edge, and BL and BR anchor it to the bottom.
        // camSize is applied as the same fraction of both width and height.
        val cx = if (o.corner == Corner.TR || o.corner == Corner.BR) "in_w-out_w" else "0"
        val cy = if (o.corner == Corner.BL || o.corner == Corner.BR) "in_h-out_h" else "0"
        val s = f3(o.camSize.toDouble())
        return "crop=w=in_w*$s:h=in_h*$s:x=$cx:y=$cy"
    }

    /** Gameplay crop prefix when a manual gameplay rect is set (else "" = whole frame). */
    private fun gameCrop(o: StyleOpts): String = o.gameRect?.let { rectCrop(it) + "," } ?: ""

    /**
     * Scales up until both dimensions cover w×h while keeping the aspect ratio, then crops to
     * exactly w×h.
     */
    private fun buildCover(flags: String, w: Int, h: Int): String =
        "scale=$w:$h:force_original_aspect_ratio=increase:$flags,crop=$w:$h"

    /** Wraps text into lines of at most [max] characters, keeping the first 3 lines. */
    private fun wrap(text: String, max: Int): String {
        // Greedy wrap: a word is pushed to a new line only when the current line is non-empty and
        // would exceed max. A single word longer than max therefore stays whole. Example with max
        // 4: "a bb ccc" becomes "a bb\nccc".
        val lines = mutableListOf<String>()
        var cur = StringBuilder()
        for (word in text.split(Regex("\\s+"))) {
            if (cur.isNotEmpty() && cur.length + word.length + 1 > max) {
                lines += cur.toString(); cur = StringBuilder()
            }
            if (cur.isNotEmpty()) cur.append(' ')
            cur.append(word)
        }
        if (cur.isNotEmpty()) lines += cur.toString()
        return lines.take(3).joinToString("\n")
    }

    /**
     * `mutes` holds start/end pairs in seconds. `audioIn` and `musicIn` are stream labels without
     * brackets, and a null `musicIn` means no music. `dur` drives the zoom, the progress bar and
     * the caption timing.
     */
    fun build(
        o: StyleOpts,
        w: Int,
        h: Int,
        words: List<CapWord>,
        mutes: List<Pair<Double, Double>>,
        work: File,
        dur: Double,
        audioIn: String,
        musicIn: String?,
    ): FilterResult {
        val g = StringBuilder()
        // -1 is a sentinel value, and only FRAME sets it to zero or more. This decides whether the
        // headline and credit are drawn or the timed hook box is drawn instead.
        var topY = -1 // top band position for headline/credit (FRAME only)
        val hookY: String

        // Default caption line is 70% of the height, for example 1344 when h=1920.
        var faceY = toEven(h * 0.70) // caption centre line; layouts may move it

        when (o.layout) {
            Layout.FRAME -> {
                // With h=1920, frameH is 806 and frameY is 576. Gameplay is scaled to the full
                // width and cropped to at most frameH. It is then laid on an endless black canvas,
                // and shortest=1 ends the output with the video.
                val frameH = toEven(h * 0.42)
                val frameY = toEven(h * 0.3)
                g.append(
                    "[0:v]${gameCrop(o)}" +
                        "scale=$w:-2:flags=lanczos,crop=$w:'min(ih,$frameH)',setsar=1[fv];" +
                        "color=c=black:s=${w}x${h}:r=${o.quality.fps}[fbg];" +
                        "[fbg][fv]overlay=x=0:y=$frameY:shortest=1,setsar=1[lay]",
                )
                topY = toEven(h * .10)
                // The caption line sits below a 16:9 frame plus 11% of the height, capped at 86%.
                // For w=1080 and h=1920: 576 + 607.5 + 211.2 = 1394.7, which gives 1394.
                faceY = toEven(frameY + w * 9.0 / 16.0 + 0.11 * h).coerceAtMost(toEven(0.86 * h))
                hookY = "h*0.08"
            }
            Layout.SPEAKER -> {
                // Full-bleed speaker, centred horizontally on the camera rect.
                val faceCx = o.camRect?.let { (it.x + it.w / 2).coerceIn(0f, 1f) } ?: 0.5f
                // Zooms from 1.0× to 1.07× over the clip, re-evaluated every frame. The recrop is
                // centred horizontally and placed 40% down.
                val pp = if (o.proFinish) {
                    val t = f3(dur)
                    "scale=w='$w*(1+0.07*min(t/$t,1))':h=-2:eval=frame:flags=lanczos," +
                        "crop=$w:$h:(iw-ow)/2:(ih-oh)*0.4,"
                } else ""
                // Takes the largest w:h-shaped window from the source, centred on faceCx but
                // clamped to the source bounds. The window is then covered to w×h.
                g.append(
                    "[0:v]crop=w='min(iw,ih*$w/$h)':h='min(ih,iw*$h/$w)'" +
                        ":x='max(0,min(iw-ow,iw*${f3(faceCx.toDouble())}-ow/2))':y=0," +
                        "${buildCover("flags=lanczos", w, h)},${pp}setsar=1[lay]",
                )
                faceY = toEven(0.74 * h)
                hookY = "h*0.08"
            }
            Layout.DUO -> {
                // The left half of the source fills the top half and the right half fills the
                // bottom. Captions sit on the seam.
                val top = toEven(h / 2.0)
                faceY = top
                g.append(
                    "[0:v]split=2[a][b];" +
                        "[a]crop=iw/2:ih:0:0,${buildCover("flags=lanczos", w, top)}[t];" +
                        "[b]crop=iw/2:ih:iw/2:0,${buildCover("flags=lanczos", w, h - top)}[g];" +
                        "[t][g]vstack=inputs=2,setsar=1[lay]",
                )
                hookY = "h*0.08"
            }
            Layout.GAME -> {
                g.append("[0:v]${gameCrop(o)}${buildCover("flags=lanczos", w, h)},setsar=1[lay]")
                hookY = "h*0.08"
            }
            Layout.BLUR -> {
                // The background is downscaled to quarter size, blurred, and scaled back up. The
                // foreground fits entirely inside the frame (decrease) and is centred over it.
                val bw = toEven(w / 4.0); val bh = toEven(h / 4.0)
                g.append(
                    "[0:v]split=2[a][b];" +
                        "[a]scale=$bw:$bh:force_original_aspect_ratio=increase,crop=$bw:$bh," +
                        "boxblur=8:2,scale=$w:$h[bg];" +
                        "[b]scale=$w:$h:force_original_aspect_ratio=decrease:flags=lanczos[fg];" +
                        "[bg][fg]overlay=(W-w)/2:(H-h)/2,setsar=1[lay]",
                )
                faceY = toEven(0.78 * h)
                hookY = "h*0.08"
            }
            Layout.CAM_BOX -> {
                // Box width is 55% of the shorter side, for example 594 for 1080×1920. The camera
                // is overlaid 5% from the top.
                val box = toEven(minOf(w, h) * .55)
                g.append(
                    "[0:v]split=2[a][b];" +
                        "[a]${gameCrop(o)}${buildCover("flags=lanczos", w, h)}[bg];" +
                        "[b]${camCrop(o)},scale=$box:-2:flags=lanczos[c];" +
                        "[bg][c]overlay=(W-w)/2:${toEven(h * .05)},setsar=1[lay]",
                )
                // Places the hook under the camera box. For 1080×1920 this is 96 + 475 + 38 = 609
                // pixels.
                hookY = "${toEven(h * .05) + (box * .8).toInt() + toEven(h * .02)}"
            }
            Layout.CIRCLE -> {
                // c is 452 for w=1080, and half is 226. geq copies the pixels and sets alpha 255
                // only within radius half-2 (224). This gives a circular camera with a 2-pixel
                // inset edge.
                val c = toEven(minOf(w, h) * .42)
                val half = c / 2

                g.append(
                    "[0:v]split=2[a][b];" +
                        "[a]${gameCrop(o)}${buildCover("flags=lanczos", w, h)}[bg];" +
                        "[b]${camCrop(o)},${buildCover("flags=lanczos", c, c)}," +
                        "format=yuva420p,geq=lum='p(X,Y)':cb='p(X,Y)':cr='p(X,Y)'" +
                        ":a='if(lt(hypot(X-$c/2,Y-$c/2),${half - 2}),255,0)'[c];" +
                        "[bg][c]overlay=(W-w)/2:${toEven(h * .05)}:format=auto,setsar=1[lay]",
                )
                hookY = "${toEven(h * .05) + c + toEven(h * .02)}"
            }
            else -> {
                // Fraction of the height given to the camera on top, with gameplay filling the
                // rest. Layouts not listed here default to 0.60. For example, SPLIT_40 at h=1920
                // puts the seam and caption line at 768.
                val face = when (o.layout) {
                    Layout.SPLIT_30 -> 0.30
                    Layout.SPLIT_40 -> 0.40
                    Layout.SPLIT_50 -> 0.50
                    else -> 0.60
                }
                faceY = toEven(h * face)
                g.append(
                    "[0:v]split=2[a][b];" +
                        "[a]${camCrop(o)},${buildCover("flags=lanczos", w, faceY)}[t];" +
                        "[b]${gameCrop(o)}${buildCover("flags=lanczos", w, h - faceY)}[g];" +
                        "[t][g]vstack=inputs=2,setsar=1[lay]",
                )
                hookY = "h*0.08"
            }
        }

        // Video finishing chain.
        val finishChain = buildList {
            if (o.color.filter.isNotEmpty()) add(o.color.filter)
            if (o.proFinish) add("unsharp=5:5:0.45:3:3:0")
        }
        // The "null" pass-through keeps the [lay]→[base] link valid when no finishing filter is
        // chosen.
        val finish = finishChain.ifEmpty { listOf("null") }.joinToString(",")
        g.append(";[lay]$finish[base]")

        // Captions
        var cur = "base"
        // `cur` is the label of the latest video stream. Each overlay consumes [cur] and emits a
        // new label, so the order of these sections sets the stacking order.
        if (words.isNotEmpty() && o.capLang != CapLang.OFF) {
            if (o.capStyle.animated) {
                // Animated styles: rendered through an .ass subtitle file.
                val text = words.joinToString(" ") { it.text }
                val ass = File(work, "caps.ass")
                // The subtitle file is positioned using faceY and sized to w×h, with a font family
                // picked from all of the caption text.
                ass.writeText(Ass.build(words, dur, o.capStyle, o.keywordHighlight, w, h, faceY, Fonts.family(text)))
                // Fonts are looked up in the Android system font directory.
                g.append(";[base]subtitles=filename=${ass.absolutePath}:fontsdir=${Fonts.DIR}[cap]")
                cur = "cap"
            } else {
                // Static styles: one drawtext per caption chunk, centred on the caption line.
                val fs = w / 13
                val borderW = max(3, w / 150)
                val style = when (o.capStyle) {
                    CapStyle.YELLOW -> "fontcolor=yellow:borderw=$borderW:bordercolor=black"
                    CapStyle.BOX -> "fontcolor=white:box=1:boxcolor=black@0.7:boxborderw=${w / 60}"
                    else -> "fontcolor=white:borderw=$borderW:bordercolor=black"
                } // expansion=none keeps the caption text literal.
                // Each chunk gets its own text file and drawtext filter, enabled only within its
                // time window. Labels run c0, c1, and so on, and the last one becomes `cur`.
                Captions.chunks(words, dur).forEachIndexed { i, chunk ->
                    val file = File(work, "cap$i.txt")
                    file.writeText(if (o.capStyle == CapStyle.BOLD) chunk.text.uppercase() else chunk.text)
                    val font = Fonts.forText(chunk.text)
                    g.append(
                        ";[$cur]drawtext=fontfile=$font:textfile=${file.absolutePath}:expansion=none:fontsize=$fs:$style" +
                            ":x=(w-text_w)/2:y=$faceY-text_h/2" +
                            ":enable='between(t,${f3(chunk.start)},${f3(chunk.end)})'[c$i]",
                    )
                    cur = "c$i"
                }
            }
        }

        // Headline in the top band (FRAME only).
        if (topY >= 0 && o.hook.isNotBlank()) {
            val file = File(work, "head.txt")
            file.writeText(wrap(o.hook.trim(), 22))
            val font = Fonts.forText(o.hook)
            val h1 = w / 15
            val bw = w / 45
            val bandH = toEven(h * 0.17)
            // Yellow accent bar under the headline.
            val barX = toEven(w * 0.42); val barY = toEven(h * 0.285)
            val barW = toEven(w * 0.16); val barH = max(4, h / 240)
            g.append(
                ";[$cur]drawtext=fontfile=$font:textfile=${file.absolutePath}:expansion=none:fontsize=$h1:fontcolor=white" +
                    ":line_spacing=$bw:borderw=0" +
                    ":x=(w-text_w)/2:y=$topY+($bandH-text_h)/2[hd0]" +
                    ";[hd0]drawbox=x=$barX:y=$barY:w=$barW:h=$barH:color=0xFFC400@1:t=fill[hd]",
            )
            cur = "hd"
        }

        // Credit line at the bottom (FRAME only).
        if (topY >= 0 && o.credit.isNotBlank()) {
            val file = File(work, "credit.txt")
            // The credit is limited to 40 characters and placed 4.5% of the height above the
            // bottom edge.
            file.writeText(o.credit.trim().take(40))
            val font = Fonts.forText(o.credit)
            val cs = w / 32
            g.append(
                ";[$cur]drawtext=fontfile=$font:textfile=${file.absolutePath}:expansion=none:" +
                    "fontsize=$cs:fontcolor=white@0.7" +
                    ":x=(w-text_w)/2:y=h-text_h-${toEven(h * 0.045)}[cr]",
            )
            cur = "cr"
        }

        // Hook in a box over the first 3 seconds when there is no top band.
        if (topY < 0 && o.hook.isNotBlank()) {
            val file = File(work, "hook.txt")
            file.writeText(wrap(o.hook.trim(), 20))
            val font = Fonts.forText(o.hook)
            val hs = w / 14
            val pad = w / 40
            val bw = w / 60
            g.append(
                ";[$cur]drawtext=fontfile=$font:textfile=${file.absolutePath}:expansion=none:fontsize=$hs" +
                    ":fontcolor=black:box=1:boxcolor=white@0.95:boxborderw=$pad:line_spacing=${bw}" +
                    ":x=(w-text_w)/2:y=$hookY:enable='lt(t,3)'[hk]",
            )
            cur = "hk"
        }

        // Watermark always visible.
        if (o.watermark.isNotBlank()) {
            val file = File(work, "wm.txt")
            file.writeText(o.watermark.trim())
            val font = Fonts.forText(o.watermark)
            // Bottom-right placement, with margins of w/30 horizontally and h/18 vertically.
            val ws = w / 28
            val mx = w / 30
            val my = h / 18
            g.append(
                ";[$cur]drawtext=fontfile=$font:textfile=${file.absolutePath}:expansion=none:fontsize=$ws" +
                    ":fontcolor=white@0.75:borderw=2:bordercolor=black@0.6" +
                    ":x=w-text_w-$mx:y=h-text_h-$my[wm]",
            )
            cur = "wm"
        }

        // Progress bar (grows over the clip).
        if (o.progressBar) {
            // The strip height is at least 6 pixels (12 at h=1920). Its x slides from -W to 0 as t
            // goes from 0 to dur, so the bar fills left to right, and shortest=1 stops the endless
            // colour source.
            val th = max(6, h / 160)
            val fps = o.quality.fps; val dstr = f3(dur)
            g.append(
                ";color=c=0xFF6D3A:s=${w}x$th:r=$fps[pbar];" +
                    "[$cur][pbar]overlay=x='-W+W*t/$dstr':y=H-$th:shortest=1[pb]",
            )
            cur = "pb"
        }

        // Forces the output frame rate and yuv420p pixel format, a widely playable format.
        g.append(";[$cur]fps=${o.quality.fps},format=yuv420p[vout]")

        // Audio
        var audioOut: String? = null
        // The audio graph is built only when something changes the audio. Otherwise audioOut stays
        // null.
        if (mutes.isNotEmpty() || musicIn != null || o.proFinish) {
            var chain = "[$audioIn]"
            if (mutes.isNotEmpty()) {
                // The sum of between() terms is non-zero inside any muted range. volume=0 is
                // enabled exactly there.
                val expr = mutes.joinToString("+") { "between(t,${f3(it.first)},${f3(it.second)})" }
                g.append(";${chain}volume=volume=0:enable='$expr'[acen]"); chain = "[acen]"
            }
            if (musicIn != null) {
                val mv = f3(o.musicVol.toDouble())
                // Voice is split so that one copy keys a sidechain compressor that lowers the
                // music while speech is present. amix duration=first keeps the voice length, and
                // normalize=0 keeps the input levels.
                if (o.ducking) {
                    g.append(
                        ";$chain" +
                            "asplit=2[av][asc];" +
                            "[$musicIn]volume=$mv,aformat=channel_layouts=stereo[mus];" +
                            "[mus][asc]sidechaincompress=threshold=0.03:ratio=10:attack=15:release=350[mduck];" +
                            "[av][mduck]amix=inputs=2:duration=first:dropout_transition=0:normalize=0[aout]",
                    )
                } else {
                    g.append(
                        ";[$musicIn]volume=$mv,aformat=channel_layouts=stereo[mus];" +
                            "${chain}[mus]amix=inputs=2:duration=first:dropout_transition=0:normalize=0[aout]",
                    )
                }
            } else {
                // anull gives a stable [aout] label even when only mutes or proFinish apply.
                g.append(";${chain}anull[aout]")
            }
            audioOut = "[aout]"
            if (o.proFinish) {
                // Normalises loudness to -14 integrated with a -1.5 true peak, then resamples to
                // 48 kHz.
                g.append(";[aout]loudnorm=I=-14:TP=-1.5:LRA=11,aresample=48000[anorm]")
                audioOut = "[anorm]"
            }
        }

        return FilterResult(g.toString(), audioOut)
    }
}
