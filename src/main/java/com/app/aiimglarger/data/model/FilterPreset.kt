package com.app.aiimglarger.data.model

/** A named set of slider values; at full intensity it sets those sliders to its values. */
data class FilterPreset(
    val id: String,
    val name: String,
    val category: FilterCategory,
    val defaultIntensity: Float,
    val values: ImageAdjustParameters
)
