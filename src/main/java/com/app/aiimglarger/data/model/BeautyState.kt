/*
 * Models the Beauty screen's work as one of five states. Processing carries a progress value,
 * Success the finished bitmap and Error a message.
 */
package com.app.aiimglarger.data.model

import android.graphics.Bitmap

/** State of the Beauty screen's work. */
sealed class BeautyState {
    object Idle : BeautyState()
    object Loading : BeautyState()
    data class Processing(val progress: Float) : BeautyState()
    data class Success(val bitmap: Bitmap) : BeautyState()
    data class Error(val message: String) : BeautyState()
}
