/*
 * Comparison is ascending on start; equal starts compare as zero, so their relative order depends
 * on the sort used.
 */
package com.mivivel.clipping

/** Orders heat points by start time, earliest first. */
class HeatPointStartComparator : Comparator<HeatPoint> {
    override fun compare(a: HeatPoint, b: HeatPoint): Int = compareValues(a.start, b.start)
}
