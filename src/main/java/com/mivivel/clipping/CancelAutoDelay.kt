package com.mivivel.clipping

import kotlinx.coroutines.delay

/** Clears the engine's cancel flag after a short delay. */
suspend fun cancelAutoDelay() { delay(800); Engine.cancelled = false }
