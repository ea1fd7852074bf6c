/*
 * Models the Adjust screen's render as idle, in progress, a finished bitmap, or an error message.
 */
package com.app.aiimglarger.data.model

import android.graphics.Bitmap

/** Rendering state of the Adjust screen. */
sealed class ImageAdjustState {
    object Idle : ImageAdjustState()
    object Processing : ImageAdjustState()
    data class Success(val bitmap: Bitmap) : ImageAdjustState()
    data class Error(val message: String) : ImageAdjustState()
}
