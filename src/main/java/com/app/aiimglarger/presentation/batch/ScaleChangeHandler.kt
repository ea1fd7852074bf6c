/*
 * Forwards a chosen scale for one image to the view model, keyed by that image's id.
 */
package com.app.aiimglarger.presentation.batch

import com.app.aiimglarger.data.model.BatchImageItem

internal class ScaleChangeHandler(private val viewModel: BatchUpscaleViewModel, private val item: BatchImageItem) : (Int) -> Unit {
    override fun invoke(scale: Int) {
        viewModel.updateScale(item.id, scale)
    }
}
