/*
 * Holds the seventeen Adjust slider values that ImageAdjustProcessor renders and that
 * FilterPresetManager builds from preset JSON.
 */
package com.app.aiimglarger.data.model

/** The Adjust sliders, each from -1 to 1 with 0 leaving the image unchanged. */
data class ImageAdjustParameters(
    val exposure: Float = 0f,
    val brightness: Float = 0f,
    val highlights: Float = 0f,
    val shadows: Float = 0f,
    val whites: Float = 0f,
    val blacks: Float = 0f,
    val saturation: Float = 0f,
    val vibrance: Float = 0f,
    val temperature: Float = 0f,
    val tint: Float = 0f,
    val redhueoffset: Float = 0f,
    val clarity: Float = 0f,
    val textures: Float = 0f,
    val sharpness: Float = 0f,
    val dehaze: Float = 0f,
    val denoise: Float = 0f,
    val vignette: Float = 0f
) {
    /**
     * Uses data class equality with the default instance. When this is false, ImageAdjustProcessor
     * returns a plain copy of the input.
     */
    fun hasAnyAdjustments(): Boolean = this != ImageAdjustParameters()
}
