/*
 * Pairs a label with a Layout; data class equality compares both, and private limits it to this
 * file.
 */
package com.mivivel.clipping.ui

import com.mivivel.clipping.Layout

private data class LayoutTile(val label: String, val layout: Layout)
