/*
 * Chat burst record: detection time, messages per minute, sample message text.
 */
package com.mivivel.clipping

data class ChatSpike(val atMillis: Long, val rate: Int, val sample: String)
