/*
 * Renders the stop-and-exit button of the leave dialog shown during online processing; one tap
 * closes the dialog, stops the view model's online processing and then runs the back callback.
 */
package com.app.aiimglarger.presentation.adjust

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ImageAdjustLeaveButton internal constructor(
    private val viewModel: ImageAdjustViewModel,

    private val onBack: () -> Unit,

    private val showLeaveOnlineDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // The dialog flag is cleared before onBack runs, so the dialog is already hidden when
        // navigation happens.
        TextButton(
            onClick = {
                showLeaveOnlineDialog.value = false
                viewModel.leaveOnlineProcessing()
                onBack()
            },
            content = ImageAdjustScreenTexts.stopAndExitLabel
        )
    }
}
