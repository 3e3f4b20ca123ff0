/*
 * Arguments are swapped inside compareValues, so larger values sort first; ties compare as zero.
 */
package com.mivivel.clipping

/** Orders heat points by value, highest first. */
class HeatPointValueDescComparator : Comparator<HeatPoint> {
    override fun compare(a: HeatPoint, b: HeatPoint): Int = compareValues(b.value, a.value)
}
