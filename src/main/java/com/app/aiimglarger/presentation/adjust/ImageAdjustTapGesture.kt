/*
 * Turns each press on the image into a hold-to-compare gesture. toggleCompare runs once when the
 * finger goes down. It runs again after the release, or after a cancel, because tryAwaitRelease
 * returns in both cases, so the two calls always pair up.
 */
package com.app.aiimglarger.presentation.adjust

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ImageAdjustTapGesture internal constructor(
    private val viewModel: ImageAdjustViewModel
) {
    suspend fun PointerInputScope.detectCompareTaps() {
        // Compare mode stays on only while the finger is held down
        val onPress: suspend PressGestureScope.(Offset) -> Unit = {
            viewModel.toggleCompare()
            tryAwaitRelease()
            viewModel.toggleCompare()
        }
        // Only onPress is given, so taps, double taps and long presses start no other action.
        detectTapGestures(onPress = onPress)
    }
}
