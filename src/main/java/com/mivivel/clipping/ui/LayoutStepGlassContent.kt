/*
 * Renders the layout step's controls and routes every change through the view model: each control
 * builds a modified copy of the current style snapshot s and assigns it to vm.style, never
 * mutating s itself. The niche picks which six layout tiles appear, laid out three per row. A
 * split layout reveals a size picker, and the frame layout reveals headline and credit fields. Box
 * drags go to setCamBox and setGameBox, a hint follows the chosen layout, and a closing preview
 * pairs a sample clip with a summary of the style.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivivel.clipping.CapLang
import com.mivivel.clipping.ColorFx
import com.mivivel.clipping.Layout
import com.mivivel.clipping.MainViewModel
import com.mivivel.clipping.Niche
import com.mivivel.clipping.StyleOpts

/** Layout section shown inside the layout step's glass card. */
internal class LayoutStepGlassContent(private val vm: MainViewModel, private val s: StyleOpts) {
    @Composable
    operator fun invoke(glassCard: ColumnScope) {

        // ── Video type picker ──
        SmallLabel("Video type")
        PillFlow { LayoutStepNicheButtons(vm) }

        // ── Layout tiles ──
        val isPodcast = vm.niche != Niche.GAMING
        Text(if (isPodcast) "Pro podcast styles — pick one" else "Pick a style, then place the boxes", fontWeight = FontWeight.Bold)
        val tiles = if (isPodcast) listOf(
            LayoutTile("Podcast frame", Layout.FRAME),
            LayoutTile("Speaker", Layout.SPEAKER),
            LayoutTile("2 speakers", Layout.DUO),
            LayoutTile("Whole + blur", Layout.BLUR),
            LayoutTile("Cam + screen", Layout.SPLIT_40),
            LayoutTile("Crop", Layout.GAME),
        ) else listOf(
            LayoutTile("Split", Layout.SPLIT_40),
            LayoutTile("Big cam", Layout.BIG_CAM),
            LayoutTile("Circle cam", Layout.CIRCLE),
            LayoutTile("Cam box", Layout.CAM_BOX),
            LayoutTile("Game only", Layout.GAME),
            LayoutTile("Whole", Layout.BLUR),
        )
        // The three split sizes collapse into one split state here, which drives both the tile
        // highlight and whether the size picker is shown.
        val isSplit = s.layout == Layout.SPLIT_50 || s.layout == Layout.SPLIT_40 || s.layout == Layout.SPLIT_30
        // chunked(3) turns the six tiles into two rows of three. Each tile takes weight 1f, so a
        // shorter last row would stretch its tiles wider.
        for (rowTiles in tiles.chunked(3)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                for (tile in rowTiles) {
                    // The split tile stands for all three split sizes
                    val active = if (tile.layout == Layout.SPLIT_40) isSplit else s.layout == tile.layout
                    Column(
                        Modifier.weight(1f).clip(RoundedCornerShape(16.dp))
                            .background(if (active) Teal.copy(alpha = 0.10f) else S2)
                            .border(if (active) 2.dp else 1.dp, if (active) Teal else Line, RoundedCornerShape(16.dp))
                            .clickable {
                                // Tapping the split tile while a split is already active keeps the
                                // current size, so SPLIT_30 stays SPLIT_30. Tapping it from any
                                // other layout selects SPLIT_40.
                                vm.style = s.copy(layout = if (tile.layout == Layout.SPLIT_40 && isSplit) s.layout else tile.layout)
                            }.padding(vertical = 10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        MiniLayout(tile.layout)
                        Spacer(Modifier.height(6.dp))
                        Text(tile.label, fontSize = 12.sp,
                            fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
                            color = if (active) TextC else Muted)
                    }
                }
            }
        }
        // The size row appears only while a split is active, so its pills move between split sizes
        // without leaving the split family.
        if (isSplit) {
            SmallLabel("Game size")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each pill writes one exact split size, and equality with s.layout marks which
                // pill is selected.
                Pill("50/50", s.layout == Layout.SPLIT_50) { vm.style = s.copy(layout = Layout.SPLIT_50) }
                Pill("60/40", s.layout == Layout.SPLIT_40) { vm.style = s.copy(layout = Layout.SPLIT_40) }
                Pill("70/30", s.layout == Layout.SPLIT_30) { vm.style = s.copy(layout = Layout.SPLIT_30) }
            }
        }

        // ── Drag & drop the boxes ──
        SmallLabel("Place the boxes")
        // Box changes are stored on the view model directly rather than in the style copy. The
        // hint below says they apply to every clip.
        BoxEditor(
            img = vm.camFrame, s = s,
            onCam = { vm.setCamBox(it) },
            onGame = { vm.setGameBox(it) },
        )
        Text(
            vm.camMsg.ifEmpty {
                when (s.layout) {
                    Layout.SPEAKER -> "Put the yellow CAM box on the speaker's face — the clip zooms there."
                    Layout.FRAME -> "The red box is the part of the video shown in the frame (full video by default)."
                    Layout.DUO -> "Left half goes on top, right half below. Best for 2 people sitting side by side."
                    else -> "Drag the red GAME box and yellow CAM box · resize from the corners. Applies to every clip."
                }
            },
            fontSize = 12.sp, color = Muted,
        )

        PillFlow { LayoutStepToolButtons(s, vm) }
        if (s.layout == Layout.FRAME) {
            // Headline at the top of the frame + creator credit
            SmallLabel("Headline (top of the clip)")
            OutlinedTextField(
                value = s.hook,
                onValueChange = { vm.style = s.copy(hook = it.take(70)) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("e.g. The talk that changed how I write") },
                singleLine = false, maxLines = 2,
                shape = RoundedCornerShape(14.dp),
                colors = fieldColors(),
            )
            // "-" means the credit is switched off
            val credit = s.credit != "-"
            ToggleRow("Credit the creator", "Shows the channel name under the video",
                checked = credit,
                onCheckedChange = { vm.style = s.copy(credit = if (it) "" else "-") },
            )
        }
        // This toggle is outside the FRAME branch, so Pro finish can be set in every layout.
        ToggleRow("✨ Pro finish", "Even loudness like pro clips, sharper video, slow zoom on Speaker style",
            checked = s.proFinish,
            onCheckedChange = { vm.style = s.copy(proFinish = it) },
        )

        // ── Preview of one clip next to its spec text ──
        SmallLabel("Result")
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The preview has a fixed width of 120dp, and the summary column takes the rest of the
            // row.
            OutputPreview(vm.camFrame, s, Modifier.width(120.dp))
            Spacer(Modifier.width(14.dp))
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(layoutDesc(s.layout), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text("${s.aspect.label} · ${s.quality.label}", fontSize = 12.sp, color = Muted)
                // The caption line is shown only when captions are not OFF, and the filter line
                // only when a colour effect other than NONE is set.
                if (s.capLang != CapLang.OFF) Text("Captions: ${s.capStyle.label}", fontSize = 12.sp, color = Muted)
                if (s.color != ColorFx.NONE) Text("Filter: ${s.color.label}", fontSize = 12.sp, color = Muted)
            }
        }
    }

}
