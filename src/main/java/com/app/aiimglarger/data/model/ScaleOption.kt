package com.app.aiimglarger.data.model

/** Enlargement factor; the first three are offered to everyone, 8x is the advanced one. */
enum class ScaleOption(val multiplier: Int, val displayName: String) {
    SCALE_2X(2, "2x"),
    SCALE_3X(3, "3x"),
    SCALE_4X(4, "4x"),
    SCALE_8X(8, "8x")
}
