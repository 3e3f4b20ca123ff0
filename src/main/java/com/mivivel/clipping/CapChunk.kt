/*
 * Caption text span with start and end times as doubles.
 */
package com.mivivel.clipping

data class CapChunk(val start: Double, val end: Double, val text: String)
