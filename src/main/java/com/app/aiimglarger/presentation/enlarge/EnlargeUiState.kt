package com.app.aiimglarger.presentation.enlarge

import android.net.Uri

/** What the Enlarge screen shows about its last action. */
sealed class EnlargeUiState {
    object Idle : EnlargeUiState()
    data class Success(val originalSize: String, val newSize: String, val processingTime: Long) : EnlargeUiState()
    data class Error(val message: String) : EnlargeUiState()
    data class Saved(val uri: Uri) : EnlargeUiState()
    data class ReadyToShare(val uri: Uri) : EnlargeUiState()
}
