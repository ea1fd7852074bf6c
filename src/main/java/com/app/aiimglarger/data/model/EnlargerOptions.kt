/*
 * Holds image enlargement settings and computes the output pixel size by multiplying both input
 * dimensions by the chosen scale's multiplier.
 */
package com.app.aiimglarger.data.model

import android.util.Size

data class EnlargerOptions(
    val scaleMultiple: ScaleOption = ScaleOption.SCALE_2X,
    val modelType: ModelType = ModelType.OFFLINE,
    val quality: QualityOption = QualityOption.HIGH,
    val useGpu: Boolean = true,
    val outputFormat: ImageFormat = ImageFormat.PNG
) {
    // 别名属性，使用更简短的名称
    val scale: ScaleOption
        get() = scaleMultiple
    
    fun calculateResultResolution(inputWidth: Int, inputHeight: Int): Size {
        val multiplier = scaleMultiple.multiplier
        // For example, a 640x480 input with a multiplier of 2 yields 1280x960.
        return Size(inputWidth * multiplier, inputHeight * multiplier)
    }
}
