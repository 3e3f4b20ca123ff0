/*
 * A saved clip's sharing pieces, used by the render step and the Library: ShareRow sends the video
 * with its caption (ACTION_SEND), and MetaCard lists the generated titles, description, tags and
 * hashtags.
 */
package com.mivivel.clipping.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivivel.clipping.ClipMeta

/**
 * Builds an ACTION_SEND intent typed video/mp4 that carries the clip's uri as the stream and the
 * caption as text, then opens it through a chooser. FLAG_GRANT_READ_URI_PERMISSION lets the
 * receiving app read the uri. FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the
 * composition's context is not an Activity.
 */
@Composable
fun ShareRow(uri: Uri, text: String) {
    val ctx = LocalContext.current
    GradientButton("Share", onClick = {
        val send = Intent(Intent.ACTION_SEND).setType("video/mp4")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_TEXT, text)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        ctx.startActivity(Intent.createChooser(send, "Share clip").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    })
}

/**
 * Compact mode uses 12sp text instead of 13sp and 10dp padding instead of 14dp. It also caps the
 * description at four lines with an ellipsis; otherwise the description is shown in full.
 */
@Composable
fun MetaCard(meta: ClipMeta, compact: Boolean = false) {
    val size = if (compact) 12.sp else 13.sp
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(S1).padding(if (compact) 10.dp else 14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        SmallLabel("Titles")
        // Each title gets its own Text, so an empty titles list shows only the label.
        for (t in meta.titles) Text(t, fontSize = size)
        SmallLabel("Description")
        Text(meta.description, color = Muted, fontSize = size, maxLines = if (compact) 4 else Int.MAX_VALUE,
            overflow = TextOverflow.Ellipsis)
        SmallLabel("Tags")
        // The tags line is shown as given, while the hashtags are joined with single spaces and
        // drawn in Teal.
        Text(meta.tagsLine, color = Muted, fontSize = size)
        SmallLabel("Hashtags")
        Text(meta.hashtags.joinToString(" "), color = Teal, fontSize = size)
    }
}
