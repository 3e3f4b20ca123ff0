/*
 * Create, render step: a header with the count of finished clips and Cancel while rendering, one
 * JobRow per clip (state, progress, message; once done, share and its generated text), and New
 * clip when the render is over.
 */
package com.mivivel.clipping.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivivel.clipping.JobState
import com.mivivel.clipping.MainViewModel
import com.mivivel.clipping.RenderJob
import com.mivivel.clipping.fmtTime

/**
 * Redrawn whenever vm.jobs or vm.rendering changes, so the header count and the New clip button
 * follow the render as it runs.
 */
@Composable
fun RenderStep(vm: MainViewModel) {
    // Only DONE jobs are counted, so a render that ends with a failure stays short, as in "2 / 3
    // ready".
    val done = vm.jobs.count { it.state == JobState.DONE }
    ScreenColumn {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(if (vm.rendering) "Making your clips…" else "Your clips", style = MaterialTheme.typography.headlineSmall)
                Text("$done / ${vm.jobs.size} ready", color = Muted, fontSize = 12.sp)
            }
            RenderStepCancelButton(vm)
        }
        RenderStepJobsContent(vm)
        // New clip appears only once vm.rendering is false, and calls vm.newClip.
        if (!vm.rendering) GradientButton("New clip", onClick = vm::newClip)
    }
}

@Composable
fun JobRow(job: RenderJob, caption: String) {
    val m = job.moment
    // The when has no else, so these four branches must cover every JobState; a new state will not
    // compile until it gets a label.
    val (label, color) = when (job.state) {
        JobState.WAITING -> "Waiting" to Muted
        // Progress is a 0..1 fraction truncated to a percent: 0.456 shows "45%".
        JobState.WORKING -> "${(job.progress * 100).toInt()}%" to Teal
        JobState.DONE -> "Done ✓" to Good
        JobState.FAILED -> "Failed" to Danger
    }
    GlassCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Badge("#${job.index}", Teal, OnTeal)
            Spacer(Modifier.width(8.dp))
            Text(
                if (m.liveBack != null) "Live · ${m.durSec}s" else "${fmtTime(m.startSec)} – ${fmtTime(m.startSec + m.durSec)}",
                fontWeight = FontWeight.Bold, fontSize = 14.sp, modifier = Modifier.weight(1f),
            )
            Text(label, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        if (job.state == JobState.WORKING)
            LinearProgressIndicator(progress = { job.progress }, Modifier.fillMaxWidth(), color = Teal, trackColor = S3)
        Text(job.msg, color = if (job.state == JobState.FAILED) Danger else Muted, fontSize = 12.sp)
        // Share needs both DONE and a uri; a DONE job without a uri shows only its message, and
        // MetaCard only appears when meta is set.
        if (job.state == JobState.DONE && job.uri != null) {
            ShareRow(job.uri, caption)
            job.meta?.let { MetaCard(it) }
        }
    }
}
