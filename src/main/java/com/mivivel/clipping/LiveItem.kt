/*
 * One Discover entry: a live stream or, with game "Podcast", a long-form podcast episode.
 */
package com.mivivel.clipping

data class LiveItem(
    val platform: String,
    val url: String,
    val title: String,
    val user: String,
    val game: String,
    val lang: String,
    val viewers: Long?,
    val thumb: String?,
    val durationSec: Int? = null,
) {
    /** Podcasts are the only items that are not live. */
    val isLive: Boolean get() = game != "Podcast"
    val channel: String get() = user
}
