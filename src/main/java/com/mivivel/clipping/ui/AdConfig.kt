/*
 * Two compile-time switches, both false, for showing ad banners and placeholders.
 */
package com.mivivel.clipping.ui

/**
 * Contrôle global des encarts pub.
 */
object AdConfig {
    const val ADS_ENABLED = false

    const val SHOW_PLACEHOLDERS = false
}
