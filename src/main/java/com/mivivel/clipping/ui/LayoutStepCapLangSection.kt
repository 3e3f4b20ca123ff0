/*
 * Builds the captions block: a toggle whose label and on-state both come from s.capLang and, only
 * while captions are on, labelled language, style and source pill groups with a note below. The
 * toggle writes its change as a copied StyleOpts to vm.style.
 */
package com.mivivel.clipping.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.mivivel.clipping.CapLang
import com.mivivel.clipping.MainViewModel
import com.mivivel.clipping.StyleOpts

/** Captions: the master toggle plus, while on, the language, style,
 *  and source pills. */
@Composable
fun ColumnScope.LayoutStepCapLangSection(s: StyleOpts, vm: MainViewModel) {
    // Switching on always sets capLang to HINGLISH, not an earlier choice. Switching off stores
    // OFF, which also hides everything below.
    ToggleRow(
        if (s.capLang == CapLang.OFF) "Off"
        else "On · ${s.capLang.label}",
        "Word-by-word, made on your phone",
        s.capLang != CapLang.OFF,
    ) { on -> vm.style = s.copy(capLang = if (on) CapLang.HINGLISH else CapLang.OFF) }
    if (s.capLang != CapLang.OFF) {
        SmallLabel("Language")
        PillFlow { CapLangPills(s, vm) }

        SmallLabel("Style")
        PillFlow { CapStylePills(s, vm) }

        SmallLabel("Source")
        PillFlow { CapSourcePills(s, vm) }
        Text(
            "On-device AI (Whisper) works on Twitch and videos without " +
                "captions — download the model once in Settings.",
            color = Muted, fontSize = 11.sp,
        )
    }
}
