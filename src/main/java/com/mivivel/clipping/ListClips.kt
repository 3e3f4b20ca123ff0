package com.mivivel.clipping

// ── Gallery (saved clips) ─────────────────────────
suspend fun MainViewModel.listClips():List<SavedClip> = Gallery.list(ctx)
