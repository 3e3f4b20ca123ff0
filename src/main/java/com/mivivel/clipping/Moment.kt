package com.mivivel.clipping

// ---------- Core models ----------
data class Moment(
    val id: Long,
    val startSec: Int,
    val durSec: Int,
    val liveBack: Int? = null,
    val score: Int? = null,
    val liveSq: Long? = null,
    val liveOff: Double = 0.0,
    val liveSeg: Double = 0.0,
)
