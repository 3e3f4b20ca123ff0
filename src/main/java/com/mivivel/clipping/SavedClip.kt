package com.mivivel.clipping

import android.net.Uri

// ---------- Saved clips ----------
data class SavedClip(val uri: Uri, val name: String, val size: Long, val date: Long, val durationMs: Long = 0)
