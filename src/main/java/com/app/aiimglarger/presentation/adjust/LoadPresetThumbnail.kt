package com.app.aiimglarger.presentation.adjust

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.app.aiimglarger.data.model.FilterPreset
import kotlinx.coroutines.CoroutineScope

// Effect body that asks the view model for the preset's thumbnail and stores it once it is ready.
internal fun LoadPresetThumbnail(
    viewModel: ImageAdjustViewModel,
    preset: FilterPreset,
    thumbnailState: MutableState<Bitmap?>,
    isLoadingState: MutableState<Boolean>
): suspend CoroutineScope.() -> Unit = {
    viewModel.generatePresetThumbnail(preset) { bitmap ->
        thumbnailState.value = bitmap
        // Loading is cleared only from the callback; if it never runs, the loading flag stays true
        // and the thumbnail stays null.
        isLoadingState.value = false
    }
}
