/*
 * One caption word, where Ass treats t as its start in seconds.
 */
package com.mivivel.clipping

data class CapWord(val t: Double, val text: String)
