package com.app.aiimglarger.data.model

/**
 * A colour look: each output channel is a weighted sum of the input red, green and blue plus an
 * offset (matrix holds 3 rows of r, g, b, offset, on a 0..1 scale).
 */
data class LUTItem(
    val id: String,
    val name: String,
    val category: String,
    val defaultIntensity: Float,
    val matrix: FloatArray
)
