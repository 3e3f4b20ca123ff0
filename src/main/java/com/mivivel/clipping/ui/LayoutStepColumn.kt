/*
 * Draws the optional-settings part of the layout step as a Compose column. When `moreState` is
 * false it shows only a one-line summary; when true it shows text fields, toggles, a music picker,
 * a volume slider and pill groups. Every control reads the current `StyleOpts` and reports an edit
 * by setting `viewModel.style` to a `copy` with one field changed, so the screen shows only what
 * the view model hands back as `style`.
 */
package com.mivivel.clipping.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivivel.clipping.CapLang
import com.mivivel.clipping.Layout
import com.mivivel.clipping.MainViewModel
import com.mivivel.clipping.Quality
import com.mivivel.clipping.StyleOpts
import kotlin.math.roundToInt

@Composable
internal fun ColumnScope.LayoutStepColumn(style: StyleOpts, viewModel: MainViewModel, moreState: MutableState<Boolean>, musicPicker: ManagedActivityResultLauncher<String, Uri?>) {
  if (!moreState.value) {
    Text("Hook text, watermark, music, color filter, size, quality, censor…", color = Muted, fontSize = 12.sp)
  } else {
    // The `FRAME` layout relabels the same `hook` field as "Headline"; the stored value is shared
    // across layouts.
    SmallLabel(if (style.layout == Layout.FRAME) "Headline" else "Hook text (first 3 sec)")
    // `take(60)` truncates silently: pasting 80 characters keeps the first 60.
    OutlinedTextField(value = style.hook, onValueChange = { viewModel.style = style.copy(hook = it.take(60)) }, modifier = Modifier.fillMaxWidth(), placeholder = { Text("e.g. POV: you finally clutched it") }, singleLine = true, shape = RoundedCornerShape(14.dp), colors = fieldColors())
    SmallLabel("Branding")
    // The watermark is capped the same way, at 30 characters.
    OutlinedTextField(value = style.watermark, onValueChange = { viewModel.style = style.copy(watermark = it.take(30)) }, modifier = Modifier.fillMaxWidth(), placeholder = { Text("@yourhandle") }, singleLine = true, shape = RoundedCornerShape(14.dp), colors = fieldColors())
    ToggleRow(
      title = "Progress bar",
      caption = "Moving bar at the bottom — boosts retention",
      checked = style.progressBar,
      onCheckedChange = { viewModel.style = style.copy(progressBar = it) }
    )
    // These caption-only options are hidden when `capLang` is `OFF`, but their stored values stay
    // in the style.
    if (style.capLang != CapLang.OFF) {
      ToggleRow(
        title = "Keyword highlight",
        caption = "Hype words (clutch, gg…) in a different colour",
        checked = style.keywordHighlight,
        onCheckedChange = { viewModel.style = style.copy(keywordHighlight = it) }
      )
      ToggleRow(
        title = "Gaali censor",
        caption = "*** in text + mutes the audio",
        checked = style.censor,
        onCheckedChange = { viewModel.style = style.copy(censor = it) }
      )
      // Each field has `weight(1f)`, so the two split the row evenly; unlike hook and watermark,
      // neither has a length cap.
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        OutlinedTextField(value = style.findText, onValueChange = { viewModel.style = style.copy(findText = it) }, modifier = Modifier.weight(1f), placeholder = { Text("Find: bad word") }, singleLine = true, shape = RoundedCornerShape(14.dp), colors = fieldColors())
        OutlinedTextField(value = style.replaceText, onValueChange = { viewModel.style = style.copy(replaceText = it) }, modifier = Modifier.weight(1f), placeholder = { Text("Replace with") }, singleLine = true, shape = RoundedCornerShape(14.dp), colors = fieldColors())
      }
    }
    SmallLabel("Background music")
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
      GhostButton(if (style.musicPath == null) "🎵 Pick music" else "🎵 Change") { musicPicker.launch("audio/*") }
      if (style.musicPath != null) {
        Spacer(Modifier.width(8.dp))
        // `weight(1f)` takes the leftover width, pushing "Remove" to the end and ellipsizing long
        // names.
        Text(style.musicName, modifier = Modifier.weight(1f), fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Clearing passes a null path and an empty name, which hides the volume and ducking
        // controls below.
        Text("Remove", color = Danger, fontSize = 12.sp, modifier = Modifier.clickable { viewModel.setMusic(null, "") })
      }
    }
    if (style.musicPath != null) {
      // The fraction is shown as a rounded percent: 0.333 gives "33%", 0.05 gives "5%".
      Text("Volume ${(style.musicVol * 100).roundToInt()}%", color = Muted, fontSize = 12.sp)
      // The range starts at 0.05, so the slider can never set the volume to zero.
      Slider(value = style.musicVol, onValueChange = { viewModel.style = style.copy(musicVol = it) }, valueRange = 0.05f..1f, colors = SliderDefaults.colors(thumbColor = Teal, activeTrackColor = Teal, inactiveTrackColor = S3))
      // auto-duck
      ToggleRow(
        title = "Auto-duck",
        caption = "Lowers music automatically when someone talks",
        checked = style.ducking,
        onCheckedChange = { viewModel.style = style.copy(ducking = it) }
      )
    }
    SmallLabel("Color filter")
    // Each pill group gets the same `style` and `viewModel` and makes its own edits.
    PillFlow {
      LayoutStepColorPills(style, viewModel)
    }

    SmallLabel("Size")
    PillFlow {
      LayoutStepAspectPills(style, viewModel)
    }

    SmallLabel("Quality")
    PillFlow {
      LayoutStepQualityPills(style, viewModel)
    }

    // hardware encode toggle
    ToggleRow(
      title = "⚡ Fast render (hardware)",
      caption = "Uses your phone's video chip — 3-5x faster. Turn off if you see problems.",
      checked = style.hwEncode,
      onCheckedChange = { viewModel.style = style.copy(hwEncode = it) }
    )

    // The `when` over `Quality` has no `else`, so adding a `Quality` value requires a new branch
    // here for this to compile.
    Text(
      when (style.quality) {
        Quality.HIGH -> "Sharp 1080p30 · ~20-30 MB / 30s · best balance"
        Quality.ULTRA -> "1080p60 · smoothest · takes longer to render"
        Quality.FAST -> "720p · fastest · smaller file"
      },
      color = Muted, fontSize = 11.sp
    )
  }
}
