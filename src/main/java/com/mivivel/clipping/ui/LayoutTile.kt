/*
 * Pairs a label with a Layout; data class equality compares both.
 */
package com.mivivel.clipping.ui

import com.mivivel.clipping.Layout

internal data class LayoutTile(val label: String, val layout: Layout)
