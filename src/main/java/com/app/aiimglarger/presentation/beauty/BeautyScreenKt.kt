package com.app.aiimglarger.presentation.beauty

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import com.app.aiimglarger.data.model.ModelType

private suspend fun PointerInputScope.pointerNoOpFirst() {}

private suspend fun PointerInputScope.pointerNoOpSecond() {}

private suspend fun applyOnlineBeautyIfAllowed(viewModel: BeautyViewModel) {
    // Without credits only the dialog is shown; the model type stays unchanged and no effects run.
    if (!viewModel.canProcess()) {
        viewModel.setShowNoCreditsDialog(true)
    } else {
        viewModel.setModelType(ModelType.ONLINE)
        viewModel.applyBeautyEffects()
    }
}

// Compare mode is on only while the finger is held down.
private suspend fun PointerInputScope.detectCompareGestures(viewModel: BeautyViewModel) {
    // toggleCompare runs on press and again after tryAwaitRelease, which returns on release or
    // cancel, so compare mode is turned off even when the gesture is cancelled.
    detectTapGestures(
        onPress = { _ ->
            viewModel.toggleCompare()
            tryAwaitRelease()
            viewModel.toggleCompare()
        }
    )
}
