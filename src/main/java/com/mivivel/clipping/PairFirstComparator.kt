package com.mivivel.clipping

import kotlin.comparisons.compareValues

// Orders pairs by their Int first component (ascending).
fun <T> pairFirstComparator() = Comparator<Pair<Int, T>> { a, b -> compareValues(a.first, b.first) }
