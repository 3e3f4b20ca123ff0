/*
 * Holds the ad unit ID strings as compile-time constants, one per slot: home banner, library
 * banner, trending inline and render banner.
 */
package com.mivivel.clipping.ui

/**
 * Ad Unit IDs des emplacements publicitaires.
 */
object AdIds {
    const val HOME_BANNER = "ca-app-pub-xxxxxxxxxxxxxxxx/home_banner"

    const val LIBRARY_BANNER = "ca-app-pub-xxxxxxxxxxxxxxxx/library_banner"

    const val TRENDING_INLINE = "ca-app-pub-xxxxxxxxxxxxxxxx/trending_inline"

    const val RENDER_BANNER = "ca-app-pub-xxxxxxxxxxxxxxxx/render_banner"
}
