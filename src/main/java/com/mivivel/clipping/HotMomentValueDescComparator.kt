/*
 * Arguments are swapped inside compareValues, so larger values sort first; ties compare as zero.
 */
package com.mivivel.clipping

/** Orders heat points by value, highest first. */
class HotMomentValueDescComparator : Comparator<HeatPoint> {
    override fun compare(o: HeatPoint, o1: HeatPoint): Int = compareValues(o1.value, o.value)
}
