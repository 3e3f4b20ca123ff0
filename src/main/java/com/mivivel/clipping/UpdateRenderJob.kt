/*
 * Replaces the job with a copy, so its other fields keep their values; an index past the end of
 * the list is ignored.
 */
package com.mivivel.clipping

// Updates progress and message of render job i while it is still WORKING.
fun MainViewModel.updateRenderJob(i:Int, progress:Float, msg:String) {
    if (i < jobs.size && jobs[i].state == JobState.WORKING) {
        jobs[i] = jobs[i].copy(
            progress = progress,
            msg = msg
        )
    }
}
