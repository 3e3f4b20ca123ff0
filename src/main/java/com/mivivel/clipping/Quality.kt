/*
 * Fixed render presets, each bundling an output height and frame rate with the encoder settings
 * used for it.
 */
package com.mivivel.clipping

// ---------- Quality ----------
enum class Quality(val label: String, val base: Int, val fps: Int, val crf: Int, val preset: String, val maxSrc: Int, val maxrate: String) {
    HIGH("High 1080p", 1080, 30, 19, "veryfast", 1440, "12M"),
    ULTRA("Ultra 1080p60", 1080, 60, 18, "fast", 1440, "16M"),
    FAST("Fast 720p", 720, 30, 21, "veryfast", 720, "6M");
}
