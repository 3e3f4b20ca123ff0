/*
 * Output aspect ratios, each a label plus width and height parts.
 */
package com.mivivel.clipping

enum class Aspect(val label: String, val rw: Int, val rh: Int) {
    V916("9:16 Shorts/Reels", 9, 16),
    P45("4:5 Feed", 4, 5),
    SQ("1:1 Square", 1, 1),
    H169("16:9 YouTube", 16, 9)
}
