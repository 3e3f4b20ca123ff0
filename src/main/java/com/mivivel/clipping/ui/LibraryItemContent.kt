/*
 * Renders one grid cell as a ClipTile numbered from vm.clips, and clicking it stores the clip in
 * openState.
 */
package com.mivivel.clipping.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.mivivel.clipping.MainViewModel
import com.mivivel.clipping.SavedClip

private class LibraryItemContent(
    private val items: List<SavedClip>,
    private val vm: MainViewModel,
    private val openState: MutableState<SavedClip?>
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, it: Int) {
        val clip = items[it]
        // The numbering counts down from the end of vm.clips, so with 5 clips the clip at position
        // 0 gets 5.
        val idx = vm.clips.size - vm.clips.indexOf(clip)
        // The click lambda is remembered per clip so it stays stable across recompositions.
        val onClick = remember(clip) { { openState.value = clip } }
        ClipTile(clip, idx, onClick)
    }
}
