/*
 * Shows one pill per CapSource, marking the one that equals opts.capSource.
 */
package com.mivivel.clipping.ui

import androidx.compose.runtime.Composable
import com.mivivel.clipping.CapSource
import com.mivivel.clipping.MainViewModel
import com.mivivel.clipping.StyleOpts

/** "Source" group — one pick-one pill per caption source. */
@Composable
internal fun CapSourcePills(opts: StyleOpts, vm: MainViewModel) {
    // A tap sends a copy with only capSource changed, so the other options stay as they were.
    CapSource.entries.forEach { s -> Pill(s.label, opts.capSource == s) { vm.style = opts.copy(capSource = s) } }
}
