/*
 * Empty pointer-input handler: it returns at once and reacts to no taps.
 */
package com.app.aiimglarger.presentation.adjust

import androidx.compose.ui.input.pointer.PointerInputScope

private class ImageAdjustNoopTapHandler internal constructor() {
    suspend fun PointerInputScope.handle() {
        // Intentionally handles no gestures
    }
}
