package com.app.aiimglarger.presentation.adjust

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.app.aiimglarger.data.model.AdjustFeature
import com.app.aiimglarger.data.model.ImageAdjustParameters
import kotlinx.coroutines.CoroutineScope

// Holds the captured arguments and forwards each call to adjustScreenLambda3.
class ImageAdjustScreenLambda3(
    val feature: AdjustFeature?,
    val parameters: ImageAdjustParameters,
    val onChange: (ImageAdjustParameters) -> Unit,
    val onDismiss: () -> Unit,
    val onSelect: (AdjustFeature?) -> Unit,
    val onApply: (ImageAdjustParameters) -> Unit,
    val scope: CoroutineScope,
    val resetSignal: Modifier,
    val sliderWidth: ImageAdjustViewModel,
    val freeTransformWidth: Float,
    val freeTransformMaxHeight: String,
    val imageWidth: Int,
    val imageHeight: Int,
    val screenWidth: Int,
    val screenHeight: Int
) : Function2<Composer?, Int, Unit> {

    /**
     * Compose calls this with the current composer and a changed bitmask; both go last, after the
     * captured values, in the same order adjustScreenLambda3 declares its parameters.
     */
    override fun invoke(composer: Composer?, changed: Int) {
        // Arguments are positional, so the odd names do not line up with types (sliderWidth holds
        // the view model, resetSignal a Modifier); reordering fields without matching the callee
        // breaks the call.
        adjustScreenLambda3(
            this.feature,
            this.parameters,
            this.onChange,
            this.onDismiss,
            this.onSelect,
            this.onApply,
            this.scope,
            this.resetSignal,
            this.sliderWidth,
            this.freeTransformWidth,
            this.freeTransformMaxHeight,
            this.imageWidth,
            this.imageHeight,
            this.screenWidth,
            this.screenHeight,
            composer,
            changed
        )
    }
}
