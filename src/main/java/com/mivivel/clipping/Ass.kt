/*
 * Builds an ASS subtitle script of word-by-word highlighted captions. It writes the header and one
 * Main style scaled to the width, then emits one Dialogue event per word of each Captions.group
 * group, each showing the whole group with that word highlighted.
 */
package com.mivivel.clipping

import java.util.Locale
import kotlin.math.max

object Ass {

    private const val YELLOW = "&H00FFFF&"
    private const val ORANGE = "&H3A6DFF&"   
    private const val GREEN = "&H5CFF3C&"   
    private const val WHITE = "&HFFFFFF&"

    /**
     * Formats seconds as H:MM:SS.cc, truncating to centiseconds and clamping negatives to zero;
     * 3725.456 gives 372545 cs, so the result is 1:02:05.45.
     */
    private fun ts(t: Double): String {
        val cs = (t * 100).toLong().coerceAtLeast(0)
        val h = cs / 360000
        val m = (cs / 6000) % 60
        val s = (cs / 100) % 60
        val c = cs % 100
        return String.format(Locale.US, "%d:%02d:%02d.%02d", h, m, s, c)
    }

    /**
     * Braces become parentheses so word text cannot open override tags, and newlines become
     * spaces.
     */
    private fun esc(t: String) =
        t.replace("\\", "").replace("{", "(").replace("}", ")").replace("\n", " ")

    fun build(
        ws: List<CapWord>,
        dur: Double,
        style: CapStyle,
        keywords: Boolean,
        w: Int,
        h: Int,
        centerY: Int,
        font: String
    ): String {
        val backColor = "&H96000000" // semi-transparent black box
        val primary = "&H00FFFFFF"
        val secondary = "&H000000FF"
        val outlineColor = "&H00000000"
        // At w = 1080 this gives font size 90, outline max(3, 7) = 7 and shadow max(1, 3) = 3.
        val fontSize = w / 12
        val outline = max(3, w / 140)
        val shadow = max(1, w / 360)

        val sb = StringBuilder()
        sb.append("[Script Info]\nScriptType: v4.00+\nPlayResX: $w\nPlayResY: $h\nWrapStyle: 0\nScaledBorderAndShadow: yes\n\n")
        sb.append("[V4+ Styles]\nFormat: Name, Fontname, Fontsize, PrimaryColour, SecondaryColour, OutlineColour, BackColour, Bold, Italic, Underline, StrikeOut, ScaleX, ScaleY, Spacing, Angle, BorderStyle, Outline, Shadow, Alignment, MarginL, MarginR, MarginV, Encoding\n")
        sb.append("Style: Main,$font,$fontSize,$primary,$secondary,$outlineColor,$backColor,-1,0,0,0,100,100,1,0,1,$outline,$shadow,5,30,30,0,1\n\n")
        sb.append("[Events]\nFormat: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n")

        // Every event is anchored at the horizontal centre and centerY, and alignment 5 centres
        // the text on that point.
        val pos = "{\\pos(${w / 2},$centerY)}"
        // Karaoke highlights in yellow, and every other style uses green.
        val karaokeHi = if (style == CapStyle.KARAOKE) YELLOW else GREEN

        for ((group, end) in Captions.group(ws, dur)) {
            for (i in group.indices) {
                val wStart = group[i].t
                val wEnd = if (i + 1 < group.size) group[i + 1].t else end
                // Skips a word when the next one starts at the same time or earlier, which would
                // give an empty or reversed event.
                if (wEnd <= wStart) continue
                val line = StringBuilder(pos)
                // Only the group's first event grows the line from 85% to 100% over 90 ms.
                if (i == 0) line.append("{\\fscx85\\fscy85\\t(0,90,\\fscx100\\fscy100)}")
                for (k in group.indices) {
                    if (k > 0) line.append(' ')
                    val word = esc(group[k].text.uppercase())
                    val hype = keywords && Words.isHype(group[k].text)
                    // The current-word highlight takes precedence over the keyword colour, and pop
                    // also enlarges that word to 122%.
                    when {
                        k == i && style == CapStyle.POP ->
                            line.append("{\\c$karaokeHi\\fscx122\\fscy122}$word{\\c$WHITE\\fscx100\\fscy100}")
                        k == i ->
                            line.append("{\\c$karaokeHi}$word{\\c$WHITE}")
                        hype ->
                            line.append("{\\c$ORANGE}$word{\\c$WHITE}")
                        else ->
                            line.append(word)
                    }
                }
                sb.append("Dialogue: 0,${ts(wStart)},${ts(wEnd)},Main,,0,0,0,,$line\n")
            }
        }
        return sb.toString()
    }
}
