/*
 * Enumerates the clip layouts. Each one carries a display label, a short hint and a usesCam flag,
 * which is true for the cam-based layouts and for SPEAKER.
 */
package com.mivivel.clipping

enum class Layout(val label: String, val hint: String, val usesCam: Boolean) {
    SPLIT_50("Split 50/50", "Cam on top, game below", true),
    SPLIT_40("Split 40/60", "Small cam, big game", true),
    SPLIT_30("Split 30/70", "Mini cam, max game", true),
    BIG_CAM("Big cam", "Cam 60%, game 40%", true),
    CAM_BOX("Cam box", "Full game + cam box", true),
    CIRCLE("Circle cam", "Full game + round cam", true),
    /**
     * This is the first entry with usesCam false; BLUR, FRAME and DUO are also false, while
     * SPEAKER is true.
     */
    GAME("Gameplay only", "Game only, center crop", false),
    BLUR("Whole screen", "Full screen + blurred fill", false),
    // Podcast frame: headline on top, video in the middle
    FRAME("Podcast frame", "Headline on top, video in the middle, captions below", false),
    // Single-speaker zoom
    SPEAKER("Speaker focus", "Full-screen zoom on the speaker", true),
    // Two speakers: left person on top, right person below
    DUO("Two speakers", "Left person on top, right person below", false),
}
