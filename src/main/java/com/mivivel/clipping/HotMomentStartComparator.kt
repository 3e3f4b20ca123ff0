/*
 * Comparison is ascending on start; equal starts compare as zero, so their relative order depends
 * on the sort used.
 */
package com.mivivel.clipping

/** Orders heat points by start time, earliest first. */
class HotMomentStartComparator : Comparator<HeatPoint> {
    override fun compare(o: HeatPoint, o1: HeatPoint): Int = compareValues(o.start, o1.start)
}
