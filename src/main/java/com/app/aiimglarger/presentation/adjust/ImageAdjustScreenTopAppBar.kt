/*
 * Builds the dark top app bar of the image adjust screen from states and callbacks that the caller
 * owns. invoke passes the back handler to the navigation icon slot through the
 * getNavigationIconSlot extension. All other inputs go unchanged to getActionsSlot, which builds
 * the action buttons. The reset alert, saving and toast flags are passed as MutableState, so any
 * write made inside the actions slot is seen by the caller that owns them.
 */
package com.app.aiimglarger.presentation.adjust

import android.graphics.Bitmap
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.app.aiimglarger.data.model.ImageAdjustParameters
import com.app.aiimglarger.data.model.ImageAdjustState

/**
 * isOnlineProcessing is a plain Boolean fixed at construction, while the State parameters are read
 * when composition happens. A new instance is needed for a change in processing status to show in
 * the bar.
 */
internal class ImageAdjustScreenTopAppBar internal constructor(
    private val handleBackPressed: () -> Unit,

    private val isOnlineProcessing: Boolean,

    private val onCropClick: () -> Unit,

    private val parameters: State<ImageAdjustParameters>,

    private val showResetAlert: MutableState<Boolean>,

    private val previewImage: State<Bitmap>,

    private val state: State<ImageAdjustState>,

    private val isSaving: MutableState<Boolean>,

    private val isAdjusting: State<Boolean>,

    private val viewModel: ImageAdjustViewModel,

    private val strSaved: String,

    private val strSaveFailed: String,

    private val saveToastMessage: MutableState<String>,

    private val showSaveToast: MutableState<Boolean>
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // The colour 0xFF121212 is an opaque ARGB value, so the bar background hides any content
        // behind it; the title text is drawn in white.
        TopAppBar(
            title = ImageAdjustScreenTexts.title,
            navigationIcon = handleBackPressed.getNavigationIconSlot(),
            actions = getActionsSlot(
                isOnlineProcessing = isOnlineProcessing,
                onCropClick = onCropClick,
                parameters = parameters,
                showResetAlert = showResetAlert,
                previewImage = previewImage,
                state = state,
                isSaving = isSaving,
                isAdjusting = isAdjusting,
                viewModel = viewModel,
                strSaved = strSaved,
                strSaveFailed = strSaveFailed,
                saveToastMessage = saveToastMessage,
                showSaveToast = showSaveToast
            ),
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color(0xFF121212),
                titleContentColor = Color.White
            )
        )
    }
}
