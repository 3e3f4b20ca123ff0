/*
 * Draws one pill per Niche entry in declaration order. A tap calls vm.applyNiche, and the
 * highlight follows vm.niche.
 */
package com.mivivel.clipping.ui

import androidx.compose.runtime.Composable
import com.mivivel.clipping.MainViewModel
import com.mivivel.clipping.Niche

/** Niche buttons; each applies its niche preset, and the active
 *  niche stays highlighted. */
@Composable
fun LayoutStepNicheButtons(vm: MainViewModel) {
    for (n in Niche.entries) {
        Pill(n.label, vm.niche == n) { vm.applyNiche(n) }
    }
}
