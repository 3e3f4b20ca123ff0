/*
 * Holds a graph string and an optional audio output string.
 */
package com.mivivel.clipping

data class FilterResult(val graph: String, val audioOut: String?)
