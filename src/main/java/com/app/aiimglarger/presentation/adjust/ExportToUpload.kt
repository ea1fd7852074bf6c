/*
 * Builds the bitmap to upload from the export-resolution base. It reapplies the current pixel
 * adjustments and then the selected LUT at its current intensity. When neither is set, it returns
 * the base bitmap itself.
 */
package com.app.aiimglarger.presentation.adjust

import android.graphics.Bitmap

class ExportToUpload(
    private val viewModel: ImageAdjustViewModel,
    private val exportBase: Bitmap
) {
    suspend operator fun invoke(): Bitmap {
        val hasPixelAdjustments = viewModel._parameters.value.hasAnyAdjustments()
        val selectedLUT = viewModel._selectedLUT.value

        if (!hasPixelAdjustments && selectedLUT == null) return exportBase

        // The adjustments run first, so the LUT is applied to the adjusted pixels and not to the
        // raw base.
        val afterAdjustments = if (hasPixelAdjustments) {
            viewModel.adjustProcessor.applyAdjustments(exportBase, viewModel._parameters.value)
        } else {
            exportBase
        }

        return if (selectedLUT != null) {
            viewModel.lutManager.applyLUT(
                afterAdjustments,
                selectedLUT,
                viewModel._currentLUTIntensity.value
            )
        } else {
            afterAdjustments
        }
    }
}
