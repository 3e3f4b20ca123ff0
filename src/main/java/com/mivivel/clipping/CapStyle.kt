/*
 * Caption styles, where animated is true only for karaoke and pop.
 */
package com.mivivel.clipping

enum class CapStyle(val label: String, val animated: Boolean) {
    KARAOKE("Karaoke ✨", true),
    POP("Pop ✨", true),
    BOLD("Bold", false),
    BOX("Box", false),
    YELLOW("Yellow", false)
}
