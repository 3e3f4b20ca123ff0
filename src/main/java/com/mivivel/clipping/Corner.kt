/*
 * Lists the four corners, each with an arrow label for display.
 */
package com.mivivel.clipping

/** Corner placement choices with display labels. */
enum class Corner(val label: String) {
    TL("↖ Top-left"),
    TR("↗ Top-right"),
    BL("↙ Bottom-left"),
    BR("↘ Bottom-right");
}
