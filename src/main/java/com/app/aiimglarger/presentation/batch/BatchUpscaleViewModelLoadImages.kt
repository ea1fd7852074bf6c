package com.app.aiimglarger.presentation.batch

import android.net.Uri
import androidx.lifecycle.viewModelScope

import com.app.aiimglarger.data.model.BatchImageItem
import com.app.aiimglarger.data.model.BatchStatus

import kotlinx.coroutines.launch

internal fun BatchUpscaleViewModel.loadImages(uris: List<Uri>) {
    // Image sizes are read inside the coroutine, and the list is replaced in one assignment once
    // every size is known.
    viewModelScope.launch {
        val newItems = uris.mapIndexed { index, uri ->
            val imageSize = getImageSize(uri)
            // The index prefix keeps ids distinct, since every item in one load can get the same
            // millisecond timestamp.
            BatchImageItem(
                id = "$index-${System.currentTimeMillis()}",
                uri = uri,
                fileName = "Image ${index + 1}",
                originalSize = imageSize,
                status = BatchStatus.PENDING,
                upscalePercent = 4,
                progress = 0f
            )
        }
        
        _imageItems.value = newItems
    }
}
