/*
 * Shows one pick-one pill for each caption language, marking the one that equals opts.capLang.
 */
package com.mivivel.clipping.ui

import androidx.compose.runtime.Composable
import com.mivivel.clipping.CapLang
import com.mivivel.clipping.MainViewModel
import com.mivivel.clipping.StyleOpts

/** "Language" group — every language except Off. */
@Composable
internal fun CapLangPills(opts: StyleOpts, vm: MainViewModel) {
    // OFF is left out, so no pill in this group sets it; when opts.capLang is OFF, no pill is
    // selected.
    CapLang.entries.filter { it != CapLang.OFF }.forEach { l ->
        Pill(l.label, opts.capLang == l) { vm.style = opts.copy(capLang = l) }
    }
}
