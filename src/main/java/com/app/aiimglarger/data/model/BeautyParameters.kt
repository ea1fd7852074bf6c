/*
 * Holds the eleven retouch slider values read by BeautyProcessorNew.applyBeautyEffects.
 */
package com.app.aiimglarger.data.model

/** The retouch sliders, each from 0 (off) to 1. */
data class BeautyParameters(
    val smoothing: Float = 0f,
    val brightening: Float = 0f,
    val toneUniformity: Float = 0f,
    val shadowLightening: Float = 0f,
    val faceSlimming: Float = 0f,
    val bothEyes: Float = 0f,
    val leftEye: Float = 0f,
    val rightEye: Float = 0f,
    val eyeBrightening: Float = 0f,
    val browDensity: Float = 0f,
    val lipSaturation: Float = 0f
) {
    /**
     * Uses data class equality with an all-default instance, so any slider not exactly 0f,
     * including a negative one, counts as an adjustment.
     */
    fun hasAnyAdjustment(): Boolean = this != BeautyParameters()
}
