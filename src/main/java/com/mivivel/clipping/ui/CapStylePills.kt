/*
 * Shows one pill per CapStyle, marking the one that equals opts.capStyle.
 */
package com.mivivel.clipping.ui

import androidx.compose.runtime.Composable
import com.mivivel.clipping.CapStyle
import com.mivivel.clipping.MainViewModel
import com.mivivel.clipping.StyleOpts

/** "Style" group — one pill per caption style. */
@Composable
internal fun CapStylePills(opts: StyleOpts, vm: MainViewModel) {
    // Pills follow enum declaration order; copy changes only capStyle and keeps every other
    // option.
    CapStyle.entries.forEach { s ->
        Pill(s.label, opts.capStyle == s) { vm.style = opts.copy(capStyle = s) }
    }
}
