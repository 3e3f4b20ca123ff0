/*
 * Assigns pct to autoProgress and then msg to autoMsg, without checking the range of either value.
 */
package com.mivivel.clipping

/** Publish the current auto-clip scan progress and phase message. */
fun MainViewModel.emitScanProgress(msg: String, pct: Float) {
    autoProgress = pct; autoMsg = msg
}
