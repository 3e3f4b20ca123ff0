/*
 * The layout step's pictures. BoxEditor shows the grabbed frame with the red GAME box and, for cam
 * layouts, the yellow CAM box; a drag inside a box moves it and a drag at its top-left or
 * bottom-right corner resizes it, all in 0..1 fractions of the frame. OutputPreview draws how one
 * clip will be laid out from the same boxes, and MiniLayout draws a layout tile's icon.
 */
package com.mivivel.clipping.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivivel.clipping.CamRect
import com.mivivel.clipping.CapLang
import com.mivivel.clipping.Corner
import com.mivivel.clipping.Layout
import com.mivivel.clipping.StyleOpts
import kotlin.math.abs
import kotlin.math.max

private val wholeFrame = CamRect(0f, 0f, 1f, 1f)
private const val MIN_BOX = 0.05f

/** The cam box as rendered: the dragged or detected rect, else camSize in the chosen corner. */
private fun camOf(s: StyleOpts): CamRect = s.camRect ?: CamRect(
    if (s.corner == Corner.TR || s.corner == Corner.BR) 1f - s.camSize else 0f,
    if (s.corner == Corner.BL || s.corner == Corner.BR) 1f - s.camSize else 0f,
    s.camSize, s.camSize,
)

@Composable
fun BoxEditor(img: ImageBitmap?, s: StyleOpts, onCam: (CamRect) -> Unit, onGame: (CamRect) -> Unit) {
    val showCam = s.layout.usesCam
    // The gesture outlives recompositions, so it reads the latest boxes and callbacks through these.
    val cam by rememberUpdatedState(camOf(s))
    val game by rememberUpdatedState(s.gameRect ?: wholeFrame)
    val camCb by rememberUpdatedState(onCam)
    val gameCb by rememberUpdatedState(onGame)
    val tm = rememberTextMeasurer()
    val ratio = if (img != null && img.height > 0) img.width.toFloat() / img.height else 16f / 9f
    Box(
        Modifier.fillMaxWidth().aspectRatio(ratio).clip(RoundedCornerShape(12.dp)).background(S3)
            .testTag("BoxEditor")
            .pointerInput(showCam) {
                var drag = Drag.NONE
                var cur = wholeFrame
                detectDragGestures(
                    onDragStart = { p ->
                        drag = pick(p, size, if (showCam) cam else null, game, 28.dp.toPx())
                        cur = if (drag.isCam()) cam else game
                    },
                    onDragEnd = { drag = Drag.NONE },
                    onDragCancel = { drag = Drag.NONE },
                ) { change, d ->
                    if (drag != Drag.NONE) {
                        change.consume()
                        cur = cur.dragged(drag, d.x / size.width, d.y / size.height)
                        if (drag.isCam()) camCb(cur) else gameCb(cur)
                    }
                }
            },
    ) {
        if (img != null) Image(img, null, Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
        Canvas(Modifier.fillMaxSize()) {
            fun box(r: CamRect, c: Color, label: String) {
                val tl = Offset(r.x * size.width, r.y * size.height)
                val sz = Size(r.w * size.width, r.h * size.height)
                drawRect(c.copy(alpha = 0.12f), tl, sz)
                drawRect(c, tl, sz, style = Stroke(2.dp.toPx()))
                drawCircle(c, 6.dp.toPx(), tl)
                drawCircle(c, 6.dp.toPx(), tl + Offset(sz.width, sz.height))
                drawText(tm, label, tl + Offset(8.dp.toPx(), 6.dp.toPx()),
                    TextStyle(color = c, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold))
            }
            box(game, GameColor, "GAME")
            if (showCam) box(cam, CamColor, "CAM")
        }
    }
}

private fun Drag.isCam() = this == Drag.CAM_MOVE || this == Drag.CAM_TL || this == Drag.CAM_BR

/** Corners win over the inside, and the CAM box (drawn on top) over the GAME box. */
private fun pick(p: Offset, sz: IntSize, cam: CamRect?, game: CamRect, tol: Float): Drag {
    fun near(x: Float, y: Float) = abs(p.x - x * sz.width) < tol && abs(p.y - y * sz.height) < tol
    fun inside(r: CamRect) = p.x / sz.width in r.x..r.x + r.w && p.y / sz.height in r.y..r.y + r.h
    if (cam != null) when {
        near(cam.x + cam.w, cam.y + cam.h) -> return Drag.CAM_BR
        near(cam.x, cam.y) -> return Drag.CAM_TL
        inside(cam) -> return Drag.CAM_MOVE
    }
    return when {
        near(game.x + game.w, game.y + game.h) -> Drag.GAME_BR
        near(game.x, game.y) -> Drag.GAME_TL
        inside(game) -> Drag.GAME_MOVE
        else -> Drag.NONE
    }
}

/** Moves or resizes by a fraction of the frame, keeping the box inside it and at least MIN_BOX. */
private fun CamRect.dragged(d: Drag, dx: Float, dy: Float): CamRect = when (d) {
    Drag.CAM_MOVE, Drag.GAME_MOVE ->
        copy(x = (x + dx).coerceIn(0f, max(0f, 1f - w)), y = (y + dy).coerceIn(0f, max(0f, 1f - h)))
    Drag.CAM_TL, Drag.GAME_TL -> {
        val nx = (x + dx).coerceIn(0f, max(0f, x + w - MIN_BOX))
        val ny = (y + dy).coerceIn(0f, max(0f, y + h - MIN_BOX))
        CamRect(nx, ny, x + w - nx, y + h - ny)
    }
    Drag.CAM_BR, Drag.GAME_BR ->
        copy(w = (w + dx).coerceIn(MIN_BOX, max(MIN_BOX, 1f - x)), h = (h + dy).coerceIn(MIN_BOX, max(MIN_BOX, 1f - y)))
    Drag.NONE -> this
}

/** One clip as it will come out: the layout drawn from the frame (or colour blocks without one). */
@Composable
fun OutputPreview(img: ImageBitmap?, s: StyleOpts, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(12.dp)
    Canvas(
        modifier.aspectRatio(s.aspect.rw.toFloat() / s.aspect.rh).clip(shape).background(Color.Black)
            .border(1.dp, Line, shape),
    ) {
        // Speaker centres on the dragged or detected cam box only, as Filters does.
        drawLayout(s.layout, img, camOf(s), s.gameRect ?: wholeFrame, s.camRect?.let { (it.x + it.w / 2).coerceIn(0f, 1f) } ?: .5f)
        if (s.capLang != CapLang.OFF && s.layout != Layout.FRAME)
            drawRoundRect(Color.White, Offset(size.width * .2f, captionY(s.layout) - size.height * .0175f), Size(size.width * .6f, size.height * .035f), CornerRadius(4f))
        if (s.progressBar) drawRect(Teal, Offset(0f, size.height - 3.dp.toPx()), Size(size.width * .4f, 3.dp.toPx()))
    }
}

@Composable
fun MiniLayout(layout: Layout) {
    Canvas(Modifier.size(30.dp, 52.dp).clip(RoundedCornerShape(6.dp)).background(Color.Black)) {
        drawLayout(layout, null, CamRect(0.7f, 0f, 0.3f, 0.3f), wholeFrame)
    }
}

fun layoutDesc(layout: Layout): String = "${layout.label} — ${layout.hint}"

/** The cam's share of the height on top in the split layouts (Big cam is the rest). */
private fun splitOf(layout: Layout) = when (layout) { Layout.SPLIT_50 -> .5f; Layout.SPLIT_40 -> .4f; Layout.SPLIT_30 -> .3f; else -> .6f }

/** The caption line's centre where Filters puts it for each layout. */
private fun DrawScope.captionY(layout: Layout): Float {
    val w = size.width
    val h = size.height
    return when (layout) {
        Layout.SPLIT_50, Layout.SPLIT_40, Layout.SPLIT_30, Layout.BIG_CAM -> h * splitOf(layout)
        Layout.DUO -> h / 2
        Layout.SPEAKER -> h * .74f
        Layout.BLUR -> h * .78f
        Layout.FRAME -> minOf(h * .3f + w * 9 / 16 + h * .11f, h * .86f)
        else -> h * .7f
    }
}

/** Where the cam and game parts go on the vertical canvas for each layout, with Filters' numbers. */
private fun DrawScope.drawLayout(layout: Layout, img: ImageBitmap?, cam: CamRect, game: CamRect, speakerX: Float = .5f) {
    val w = size.width
    val h = size.height
    val all = Rect(0f, 0f, w, h)
    when (layout) {
        Layout.SPLIT_50, Layout.SPLIT_40, Layout.SPLIT_30, Layout.BIG_CAM -> {
            val f = splitOf(layout)
            drawPart(img, cam, Rect(0f, 0f, w, h * f), CamColor)
            drawPart(img, game, Rect(0f, h * f, w, h), GameColor)
        }
        Layout.CAM_BOX -> {
            drawPart(img, game, all, GameColor)
            // The whole cam box, 55% of the width wide with its own shape, centred, 5% from the top.
            val bw = minOf(w, h) * .55f
            val bh = bw * cam.h / cam.w * (if (img != null) img.height.toFloat() / img.width else 9f / 16f)
            drawPart(img, cam, Rect((w - bw) / 2, h * .05f, (w + bw) / 2, h * .05f + bh), CamColor)
        }
        Layout.CIRCLE -> {
            drawPart(img, game, all, GameColor)
            val c = minOf(w, h) * .42f
            val r = Rect((w - c) / 2, h * .05f, (w + c) / 2, h * .05f + c)
            clipPath(Path().apply { addOval(r) }) { drawPart(img, cam, r, CamColor) }
        }
        Layout.GAME -> drawPart(img, game, all, GameColor)
        Layout.BLUR -> {
            drawPart(img, wholeFrame, all, GameColor)
            drawRect(Color.Black.copy(alpha = .6f))
            drawPart(img, wholeFrame, Rect(0f, (h - w * 9 / 16) / 2, w, (h + w * 9 / 16) / 2), GameColor)
        }
        Layout.FRAME -> {
            drawRoundRect(TextC, Offset(w * .1f, h * .14f), Size(w * .8f, h * .04f), CornerRadius(4f))
            drawRoundRect(TextC, Offset(w * .1f, h * .2f), Size(w * .5f, h * .04f), CornerRadius(4f))
            drawPart(img, game, Rect(0f, h * .3f, w, h * .3f + w * 9 / 16), GameColor)
            drawRoundRect(Gold, Offset(w * .2f, captionY(layout) - h * .0175f), Size(w * .6f, h * .035f), CornerRadius(4f))
        }
        // A full-height slice of the frame, centred on the cam box (clamped at the frame's edges).
        Layout.SPEAKER -> drawPart(img, CamRect(speakerX - .5f, 0f, 1f, 1f), all, CamColor)
        Layout.DUO -> {
            drawPart(img, CamRect(0f, 0f, .5f, 1f), Rect(0f, 0f, w, h / 2), GameColor)
            drawPart(img, CamRect(.5f, 0f, .5f, 1f), Rect(0f, h / 2, w, h), CamColor)
        }
    }
}

/** Draws the part [src] of the frame centre-cropped to fill [dst]; without a frame, a tinted block. */
private fun DrawScope.drawPart(img: ImageBitmap?, src: CamRect, dst: Rect, tint: Color) {
    if (dst.width < 1f || dst.height < 1f) return
    if (img == null) {
        drawRect(tint.copy(alpha = 0.35f), dst.topLeft, dst.size)
        drawRect(tint, dst.topLeft, dst.size, style = Stroke(1.dp.toPx()))
        return
    }
    var sw = (src.w * img.width).coerceIn(1f, img.width.toFloat())
    var sh = (src.h * img.height).coerceIn(1f, img.height.toFloat())
    val a = dst.width / dst.height
    if (sw / sh > a) sw = sh * a else sh = sw / a
    val sx = ((src.x + src.w / 2) * img.width - sw / 2).coerceAtMost(img.width - sw).coerceAtLeast(0f)
    val sy = ((src.y + src.h / 2) * img.height - sh / 2).coerceAtMost(img.height - sh).coerceAtLeast(0f)
    drawImage(
        img, IntOffset(sx.toInt(), sy.toInt()), IntSize(sw.toInt().coerceAtLeast(1), sh.toInt().coerceAtLeast(1)),
        IntOffset(dst.left.toInt(), dst.top.toInt()), IntSize(dst.width.toInt(), dst.height.toInt()),
    )
}
