/*
 * Create, moments step. Above the preview player sits the title; below it, for a video, the
 * trimmer (window, selection, add or update a clip), Auto Clip, Most replayed and caption search;
 * for a live link, the Last 30 s … 3 min buttons, Live Auto Clip over the last minutes of the
 * stream and, on Twitch, the chat watcher. Then the clip rows and Next: Layout.
 */
package com.mivivel.clipping.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivivel.clipping.MainViewModel
import com.mivivel.clipping.Moment
import com.mivivel.clipping.Screen
import com.mivivel.clipping.fmtTime

/**
 * Chooses between two control sets by inf.isLive. A live link gets the last-seconds pills, the
 * minutes window for Live Auto Clip and, only when twitchChannel is non-null, the chat watcher. A
 * video gets the trimmer, smart picks and caption search. Both share the clip list and the Next
 * button.
 */
@Composable
fun ClipsStep(vm: MainViewModel) {
    // Until vm.info is set, the step draws nothing at all.
    val inf = vm.info ?: return
    ScreenColumn {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (inf.isLive) { Badge("● LIVE", Danger); Spacer(Modifier.width(8.dp)) }
            Text(inf.title, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 2,
                overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        }
        PreviewPlayer(inf.sources, vm)
        if (inf.isLive) GlassCard(title = "🔴 Live clips") {
            ClipsPillsSection(vm)
            SmallLabel("Live Auto Clip · the loudest moments of the last ${vm.liveWindowMin} min")
            // Only 10, 30 and 60 are offered, and the lit pill is the one equal to liveWindowMin.
            // Any other value leaves no pill highlighted.
            PillFlow { for (m in listOf(10, 30, 60)) Pill("$m min", vm.liveWindowMin == m) { vm.liveWindowMin = m } }
            AutoClipControls(vm)
            if (inf.twitchChannel != null) ChatWatcher(vm)
        } else {
            Trimmer(vm)
            GlassCard(title = "✨ Smart picks") {
                AutoClipControls(vm)
                PillFlow {
                    GhostButton("Most replayed", color = Teal) { vm.addHotMoments() }
                    GhostButton("Clip 30s at player") { vm.clipFromPlayer() }
                }
            }
            CaptionSearch(vm)
        }
        GlassCard(title = "Your clips · ${vm.moments.size}") {
            // The empty-state text is drawn above ClipRowsSection, which is still called when
            // there are no moments.
            if (vm.moments.isEmpty()) Text("No clips yet — add one above.", color = Muted, fontSize = 13.sp)
            ClipRowsSection(vm)
        }
        // Stays disabled until at least one moment exists; a press moves the screen to STYLE.
        GradientButton("Next: Layout", onClick = { vm.screen = Screen.STYLE }, enabled = vm.moments.isNotEmpty())
    }
}

@Composable
private fun Trimmer(vm: MainViewModel) {
    // An edit is in progress while editingId is non-null. That changes the card title, adds Cancel
    // edit and relabels the commit button, but commitSel handles both cases.
    val editing = vm.editingId != null
    GlassCard(title = if (editing) "✏ Edit clip" else "Pick a moment") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Each arrow passes half of WIN_LEN to shiftWindow, backwards for ◀ and forwards for
            // ▶.
            GhostButton("◀") { vm.shiftWindow(-MainViewModel.WIN_LEN / 2) }
            Text("${fmtTime(vm.winStart)} – ${fmtTime(vm.winEnd)}", color = Muted, fontSize = 12.sp,
                modifier = Modifier.weight(1f).padding(horizontal = 8.dp))
            GhostButton("▶") { vm.shiftWindow(MainViewModel.WIN_LEN / 2) }
        }
        // The slider is drawn only when the window has positive length, so its value range is
        // never empty. Both thumbs go to setSel together.
        if (vm.winEnd > vm.winStart) RangeSlider(
            value = vm.selStart..vm.selEnd,
            onValueChange = { vm.setSel(it.start, it.endInclusive) },
            valueRange = vm.winStart.toFloat()..vm.winEnd.toFloat(),
            colors = SliderDefaults.colors(thumbColor = Teal, activeTrackColor = Teal, inactiveTrackColor = S3),
        )
        // The times and length are truncated to whole seconds. For example, selStart 65.4 and
        // selEnd 95.9 show a length of 30s, since 30.5 is truncated.
        Text("${fmtTime(vm.selStart.toInt())} → ${fmtTime(vm.selEnd.toInt())} · ${(vm.selEnd - vm.selStart).toInt()}s",
            fontWeight = FontWeight.Bold)
        PillFlow {
            GhostButton("Start at player") { vm.selFromPlayer() }
            GhostButton("Preview") { vm.previewSel() }
            if (editing) GhostButton("Cancel edit", color = Danger) { vm.cancelEdit() }
        }
        GradientButton(if (editing) "Update clip" else "+ Add clip", onClick = vm::commitSel)
    }
}

/** Count and length, the Auto Clip button, and its progress with Cancel while it runs. */
@Composable
private fun ColumnScope.AutoClipControls(vm: MainViewModel) {
    SmallLabel("Clips")
    // Count and length pills highlight only the value equal to autoCount or autoLen, so any other
    // value lights none.
    PillFlow { for (n in listOf(3, 5, 8, 10)) Pill("$n", vm.autoCount == n) { vm.autoCount = n } }
    SmallLabel("Length")
    PillFlow { for (d in listOf(15, 30, 45, 60)) Pill("${d}s", vm.autoLen == d) { vm.autoLen = d } }
    GradientButton("Auto Clip", onClick = { vm.autoClip() }, loading = vm.autoRunning)
    if (vm.autoRunning) {
        // While autoProgress is still 0, an indeterminate bar runs. Once any progress is reported,
        // the bar switches to the determinate form.
        if (vm.autoProgress > 0f) LinearProgressIndicator(progress = { vm.autoProgress }, Modifier.fillMaxWidth(), color = Teal, trackColor = S3)
        else LinearProgressIndicator(Modifier.fillMaxWidth(), color = Teal, trackColor = S3)
        GhostButton("Cancel", color = Danger) { vm.cancelAuto() }
    }
    // The message is shown whenever it is non-empty, whether or not a run is active, so a result
    // or error stays visible after the run ends.
    if (vm.autoMsg.isNotEmpty()) Text(vm.autoMsg, color = Muted, fontSize = 12.sp)
}

@Composable
private fun ColumnScope.ChatWatcher(vm: MainViewModel) {
    // The rate line appears only while the watcher is on, but spikes already in vm.spikes are
    // listed either way.
    ToggleRow("💬 Chat watcher", "Spots chat spikes — each one can become a clip", vm.chatOn) { vm.toggleChat() }
    if (vm.chatOn) Text("${vm.chatRate} messages / min", color = Muted, fontSize = 12.sp)
    for (spike in vm.spikes) Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("📈 ${spike.rate} / min", fontWeight = FontWeight.Bold, fontSize = 13.sp)
            Text(spike.sample, color = Muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Hands the whole spike to clipSpike; the row itself only shows its rate and a one-line
        // sample.
        GhostButton("Clip", color = Teal) { vm.clipSpike(spike) }
    }
}

@Composable
private fun CaptionSearch(vm: MainViewModel) {
    GlassCard(title = "🔎 Search captions") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The keyboard's search action and the Search button both call vm.search(), so each
            // starts the same search.
            OutlinedTextField(
                value = vm.searchQuery, onValueChange = { vm.searchQuery = it },
                modifier = Modifier.weight(1f), placeholder = { Text("A word said in the video") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { vm.search() }),
                singleLine = true, shape = RoundedCornerShape(14.dp), colors = fieldColors(),
            )
            Spacer(Modifier.width(8.dp))
            GhostButton("Search", color = Teal) { vm.search() }
        }
        if (vm.searchMsg.isNotEmpty()) Text(vm.searchMsg, color = Muted, fontSize = 12.sp)
        // A tap centres the trimmer on the match and plays from there.
        for ((t, text) in vm.searchResults.take(30)) Row(
            Modifier.fillMaxWidth().clickable { vm.initWindow(t.toInt()); vm.previewSel() }.padding(vertical = 4.dp),
        ) {
            // The match time is truncated to whole seconds, just as the tap handler does before
            // initWindow.
            Text(fmtTime(t.toInt()), color = Teal, fontWeight = FontWeight.Bold, fontSize = 13.sp, modifier = Modifier.width(56.dp))
            Text(text, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** One clip: its times (or live length) and score; preview, edit, nudge, start, length, remove. */
@Composable
fun ClipRow(vm: MainViewModel, m: Moment, n: Int) {
    // A live moment is recognised by a non-null liveBack. It shows how far back it reaches and its
    // length instead of start and end times.
    val live = m.liveBack != null
    val editing = vm.editingId == m.id
    val shape = RoundedCornerShape(14.dp)
    Column(
        Modifier.fillMaxWidth().clip(shape).background(if (editing) Teal.copy(alpha = 0.10f) else S2)
            .border(1.dp, if (editing) Teal else Line, shape).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Badge("#$n", Teal, OnTeal)
            Spacer(Modifier.width(8.dp))
            Text(
                if (live) "🔴 Last ${m.liveBack}s · ${m.durSec}s"
                else "${fmtTime(m.startSec)} – ${fmtTime(m.startSec + m.durSec)} · ${m.durSec}s",
                fontWeight = FontWeight.Bold, fontSize = 14.sp, modifier = Modifier.weight(1f),
            )
            // The score badge appears only when the moment has a score, so clips without a score
            // show none.
            m.score?.let { Badge("🔥 $it", Gold.copy(alpha = 0.18f), Gold) }
            IconButton(onClick = { vm.removeMoment(m.id) }) { Icon(Icons.Filled.Delete, "Remove", tint = Danger) }
        }
        // Preview, edit, nudge and start-at-player are offered only for non-live clips, so live
        // clips get just the length pills and Remove.
        if (!live) PillFlow {
            Pill("Preview", false) { vm.previewMoment(m) }
            Pill("Edit", editing) { vm.editMoment(m) }
            Pill("−5s", false) { vm.nudge(m.id, -5) }
            Pill("+5s", false) { vm.nudge(m.id, 5) }
            Pill("Start here", false) { vm.startFromPlayer(m.id) }
        }
        // These lengths reach 90s, beyond the 60s maximum of Auto Clip. A duration not in this
        // list leaves no pill highlighted.
        PillFlow { for (d in listOf(15, 30, 45, 60, 90)) Pill("${d}s", m.durSec == d) { vm.updateMoment(m.id, dur = d) } }
    }
}
