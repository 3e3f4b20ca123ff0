/*
 * One playable stream as yt-dlp resolved it: its URL and the HTTP headers to send with it.
 */
package com.mivivel.clipping

data class StreamSrc(val url: String, val headers: Map<String, String>)
