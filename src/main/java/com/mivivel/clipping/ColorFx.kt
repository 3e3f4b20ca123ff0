/*
 * Pairs each colour grade preset's display label with its filter expression.
 */
package com.mivivel.clipping

/** Color grade presets, each with its video filter string. */
enum class ColorFx(val label: String, val filter: String) {
    NONE("None", ""),
    VIVID("Vivid", "eq=saturation=1.35:contrast=1.06"),
    WARM("Warm", "colorbalance=rs=0.08:gs=0.02:bs=-0.08"),
    COOL("Cool", "colorbalance=rs=-0.06:bs=0.10"),
    /**
     * The comma chains two filters, applied in order: eq first, then colorbalance.
     */
    CINEMA("Cinema", "eq=contrast=1.12:saturation=0.88,colorbalance=rs=0.04:bs=-0.04:bh=0.06"),
    BRIGHT("Bright", "eq=brightness=0.04:gamma=1.10"),
    RETRO("Retro", "curves=preset=vintage"),
    BW("B&W", "hue=s=0")
}
