/*
 * One heat span: start and end times plus an intensity value.
 */
package com.mivivel.clipping

data class HeatPoint(val start: Double, val end: Double, val value: Double)
