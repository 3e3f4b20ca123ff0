/*
 * A saved clip's sharing pieces, used by the render step and the Library: ShareRow sends the video
 * with its caption (ACTION_SEND) or copies the caption, and MetaCard lists the generated titles,
 * description, tags and hashtags, each copied with a tap.
 */
package com.mivivel.clipping.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivivel.clipping.ClipMeta

@Composable
fun ShareRow(uri: Uri, text: String) {
    val ctx = LocalContext.current
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        GradientButton("Share", onClick = {
            val send = Intent(Intent.ACTION_SEND).setType("video/mp4")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_TEXT, text)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            ctx.startActivity(Intent.createChooser(send, "Share clip").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }, modifier = Modifier.weight(1f))
        GhostButton("Copy caption", color = teal) { copy(ctx, text) }
    }
}

@Composable
fun MetaCard(meta: ClipMeta, compact: Boolean = false) {
    val ctx = LocalContext.current
    val size = if (compact) 12.sp else 13.sp
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(S1).padding(if (compact) 10.dp else 14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        SmallLabel("Titles · tap to copy")
        for (t in meta.titles) Text(t, fontSize = size, modifier = Modifier.fillMaxWidth().clickable { copy(ctx, t) })
        SmallLabel("Description")
        Text(meta.description, color = muted, fontSize = size, maxLines = if (compact) 4 else Int.MAX_VALUE,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.clickable { copy(ctx, meta.description) })
        SmallLabel("Tags")
        Text(meta.tagsLine, color = muted, fontSize = size, modifier = Modifier.clickable { copy(ctx, meta.tagsLine) })
        SmallLabel("Hashtags")
        val tags = meta.hashtags.joinToString(" ")
        Text(tags, color = teal, fontSize = size, modifier = Modifier.clickable { copy(ctx, tags) })
    }
}

private fun copy(ctx: Context, text: String) {
    (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("RYU-Clipper", text))
    Toast.makeText(ctx, "Copied", Toast.LENGTH_SHORT).show()
}
