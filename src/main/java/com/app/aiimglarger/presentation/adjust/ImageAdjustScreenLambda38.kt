package com.app.aiimglarger.presentation.adjust

import androidx.compose.runtime.MutableState

// Holds the captured arguments and forwards each call to adjustScreenLambda38.
class ImageAdjustScreenLambda38(
    val flag: Boolean,
    val secondFlag: Boolean,
    val action: () -> Unit,
    val state: MutableState<Boolean>,
    val secondState: MutableState<Boolean>
) : Function0<Unit> {

    /**
     * Every call reads the values captured at construction, so flag and secondFlag stay fixed for
     * this instance while the two states are read live.
     */
    override fun invoke() {
        adjustScreenLambda38(this.flag, this.secondFlag, this.action, this.state, this.secondState)
    }
}
