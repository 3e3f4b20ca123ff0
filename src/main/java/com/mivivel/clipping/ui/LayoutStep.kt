/*
 * Create, layout step: the stream and clips summary, the layout card (type, tiles, boxes, result),
 * captions, more options, and Watch & export. It hosts the music picker and the notification
 * permission launcher, grabs a frame for the boxes on entry, and shows the sponsor prompt that
 * exportWithAd may raise before the render starts.
 */
package com.mivivel.clipping.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.mivivel.clipping.MainViewModel
import kotlinx.coroutines.CoroutineScope

@Composable
fun LayoutStep(vm: MainViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val s = vm.style
    val more = remember { mutableStateOf(false) }
    val askSponsor = remember { mutableStateOf(false) }
    val adLoading = remember { mutableStateOf(false) }
    val adClosedEarly = remember { mutableStateOf(false) }
    val musicPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) vm.setMusic(uri, displayName(context, uri))
    }
    // The render goes ahead whatever the answer; without the permission only the notices are lost.
    val notifPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    LaunchedEffect(Unit) { vm.loadFrame() }

    ScreenColumn {
        GlassCard { SummaryRows(vm) }
        GlassCard(title = "Layout") { LayoutStepGlassContent(vm, s)(this) }
        GlassCard(title = "Captions") { LayoutStepCapLangSection(s, vm) }
        GlassCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("More options", fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                LayoutStepMoreToggle(more)
            }
            LayoutStepColumn(s, vm, more, musicPicker)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${vm.moments.size} clips · ${s.aspect.label} · ${s.quality.label}", color = Muted, fontSize = 12.sp,
                modifier = Modifier.weight(1f))
            ExportLabel(context, notifPerm, vm, scope, adClosedEarly, askSponsor, adLoading)
        }
    }

    if (askSponsor.value) AlertDialog(
        onDismissRequest = { askSponsor.value = false; Sponsor.markAsked(context); vm.startRender() },
        title = { Text("❤ Keep RYU-Clipper free") },
        text = { Text("Your clips are starting. Open a quick sponsor page to support the app?") },
        confirmButton = {
            TextButton(onClick = { askSponsor.value = false; Sponsor.open(context); vm.startRender() }) { Text("Support") }
        },
        dismissButton = {
            TextButton(onClick = { askSponsor.value = false; Sponsor.markAsked(context); vm.startRender() }) { Text("Not now") }
        },
    )
}

/** A tappable "label  value  Change" line that jumps back to where the value is edited. */
@Composable
fun SummaryRow(label: String, value: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Muted, fontSize = 12.sp, modifier = Modifier.width(56.dp))
        Text(value, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f))
        Text("Change", color = Teal, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Starts the export: asks for notifications where Android needs it (13+), then either raises the
 * sponsor prompt (at most every 20 minutes, see Sponsor) whose answer starts the render, or starts
 * it at once. Ads are off (AdConfig.ADS_ENABLED), so adLoading and adClosedEarly stay unused.
 */
internal fun exportWithAd(
    context: Context,
    scope: CoroutineScope,
    notifPerm: ManagedActivityResultLauncher<String, Boolean>,
    vm: MainViewModel,
    askSponsor: MutableState<Boolean>,
    adLoading: MutableState<Boolean>,
    adClosedEarly: MutableState<Boolean>,
) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) notifPerm.launch(Manifest.permission.POST_NOTIFICATIONS)
    if (Sponsor.shouldAsk(context)) askSponsor.value = true
    else vm.startRender()
}

/** The picked file's display name, else the last part of its uri. */
private fun displayName(ctx: Context, uri: Uri): String =
    runCatching {
        ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    }.getOrNull() ?: uri.lastPathSegment ?: "music"
