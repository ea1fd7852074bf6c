/*
 * Models the outcome of an image-processing run as a sealed hierarchy, so a `when` over it can
 * cover finished output, failure and in-progress updates without an else branch.
 */
package com.app.aiimglarger.data.model

import android.net.Uri

sealed class ProcessingResult {
    data class Success(
        val outputUri: Uri,
        val processingTime: Long,
        val originalSize: ImageSize,
        val outputSize: ImageSize
    ) : ProcessingResult()
    
    data class Error(
        val message: String,
        val exception: Throwable? = null
    ) : ProcessingResult()
    
    data class Progress(
        val progress: Float,
        val currentStep: String
    ) : ProcessingResult()
}
