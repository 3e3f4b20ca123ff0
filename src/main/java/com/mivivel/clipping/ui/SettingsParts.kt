/*
 * The contents of the Settings cards: the on-device caption models (download with progress,
 * installed state, delete), the engine (Update yt-dlp and its status) and About with the Support
 * pill.
 */
package com.mivivel.clipping.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivivel.clipping.AiModel
import com.mivivel.clipping.BuildConfig
import com.mivivel.clipping.MainViewModel
import com.mivivel.clipping.ModelStore

@Composable
fun aiCaptionsContent(ctx: Context, vm: MainViewModel) {
    // modelsVersion changes after each download or delete, so the files are checked again.
    val ver = vm.modelsVersion
    Text("Captions for any video, Twitch too, made on your phone. Download a model once, then pick " +
        "On-device AI as the caption source.", color = Muted, fontSize = 13.sp)
    for (m in AiModel.entries) {
        val progress = vm.modelProgress[m]
        val installed = remember(ver, m) { ModelStore.isInstalled(ctx, m) }
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(S1).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(m.label, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    Text("${m.sizeMb} MB · ${m.note}", color = Muted, fontSize = 12.sp)
                }
                when {
                    progress != null -> Text("${(progress * 100).toInt()}%", color = Teal, fontWeight = FontWeight.Bold)
                    installed -> Badge("Installed ✓", Good.copy(alpha = 0.18f), Good)
                    else -> GhostButton("Download", color = Teal) { vm.downloadModel(m) }
                }
            }
            if (progress != null)
                LinearProgressIndicator(progress = { progress }, Modifier.fillMaxWidth(), color = Teal, trackColor = S3)
            else if (installed)
                Text("Delete", color = Danger, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable { vm.deleteModel(m) })
        }
    }
}

@Composable
fun engineContent(vm: MainViewModel) {
    Text("yt-dlp reads the links. When links stop loading, update it.", color = Muted, fontSize = 13.sp)
    Row(verticalAlignment = Alignment.CenterVertically) {
        GhostButton("⟳ Update yt-dlp", color = Teal, onClick = vm::updateYtDlp)
        if (vm.busy && vm.status.isNotEmpty()) {
            Spacer(Modifier.width(10.dp))
            Text(vm.status, color = Muted, fontSize = 12.sp)
        }
    }
}

@Composable
fun aboutContent(ctx: Context) {
    Text("RYU-Clipper ${BuildConfig.VERSION_NAME}", fontWeight = FontWeight.Bold)
    Text("Turns a video or live-stream link into short vertical clips, made on your phone. " +
        "Clips are saved to Gallery → Movies/RYU-Clipper.", color = Muted, fontSize = 13.sp)
    Pill("❤ Support", false) { Sponsor.open(ctx) }
}
