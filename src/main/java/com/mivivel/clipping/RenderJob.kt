package com.mivivel.clipping

import android.net.Uri

// ---------- Per-moment job ----------
data class RenderJob(val moment: Moment, val index: Int,
    val state: JobState = JobState.WAITING, val progress: Float = 0f,
    val msg: String = "Waiting…", val uri: Uri? = null, val meta: ClipMeta? = null)
