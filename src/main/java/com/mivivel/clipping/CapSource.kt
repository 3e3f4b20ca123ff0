/*
 * Possible caption sources, each with a display label.
 */
package com.mivivel.clipping

enum class CapSource(val label: String) {
    AUTO("Auto (YouTube → AI)"),
    YOUTUBE("YouTube captions"),
    AI("On-device AI")
}
