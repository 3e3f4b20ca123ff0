/*
 * Immutable rectangle with float position x, y and size w, h.
 */
package com.mivivel.clipping

data class CamRect(val x: Float, val y: Float, val w: Float, val h: Float)
