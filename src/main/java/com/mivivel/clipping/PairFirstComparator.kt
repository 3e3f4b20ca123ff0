package com.mivivel.clipping

// Orders pairs by their Int first component (ascending).
fun <T> pairFirstComparator() = Comparator<Pair<Int, T>> { a, b -> compareValues(a.first, b.first) }
