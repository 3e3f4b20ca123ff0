/*
 * Create, link step: the link card, the loading steps with Cancel while a link loads, the error
 * card with Update yt-dlp, and the recent links (tap one to load it again, Clear to forget them).
 */
package com.mivivel.clipping.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivivel.clipping.LoadStep
import com.mivivel.clipping.MainViewModel

@Composable
fun StreamStep(vm: MainViewModel) {
    val clipboard = LocalClipboardManager.current
    ScreenColumn {
        Text("Clip a stream", style = MaterialTheme.typography.headlineSmall)
        GlassCard { StreamStepInputContent(vm, clipboard) }
        if (vm.loadSteps.isNotEmpty()) GlassCard {
            StreamStepLoadingContent(vm)
            StreamStepCancelContent(vm)
        }
        vm.error?.let { GlassCard { StreamStepUpdateContent(it, vm) } }
        if (vm.recents.isNotEmpty()) GlassCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Recent", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                StreamStepClearContent(vm)
            }
            for ((url, title) in vm.recents) {
                Column(Modifier.fillMaxWidth().clickable { vm.url = url; vm.fetchInfo() }.padding(vertical = 4.dp)) {
                    Text(title.ifBlank { url }, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(url, color = Muted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

/** One line per step: a dot while pending, a spinner while active, then a tick or a cross. */
@Composable
fun LoadingSteps(steps: List<LoadStep>) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        for (s in steps) Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(22.dp), contentAlignment = Alignment.Center) {
                when (s.state) {
                    1 -> CircularProgressIndicator(Modifier.size(18.dp), color = Teal, strokeWidth = 2.dp)
                    2 -> Text("✓", color = Good, fontWeight = FontWeight.Bold)
                    3 -> Text("✕", color = Danger, fontWeight = FontWeight.Bold)
                    else -> Box(Modifier.size(8.dp).clip(CircleShape).background(Line))
                }
            }
            Spacer(Modifier.width(10.dp))
            Column {
                Text(s.title, fontSize = 14.sp, fontWeight = if (s.state == 1) FontWeight.Bold else FontWeight.Medium,
                    color = if (s.state == 0) Muted else TextC)
                Text(s.detail, color = Muted, fontSize = 11.sp)
            }
        }
    }
}
