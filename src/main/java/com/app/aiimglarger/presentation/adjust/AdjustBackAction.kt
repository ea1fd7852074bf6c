package com.app.aiimglarger.presentation.adjust

import androidx.compose.runtime.MutableState

// Holds the captured arguments and forwards each call to handleAdjustBack.
class AdjustBackAction(
    val isOnlineProcessing: Boolean,
    val hasUnsavedEdits: Boolean,
    val onBack: () -> Unit,
    val showLeaveOnlineDialog: MutableState<Boolean>,
    val showDiscardDialog: MutableState<Boolean>
) : () -> Unit {

    /**
     * Every call reads the values captured at construction, so isOnlineProcessing and
     * hasUnsavedEdits stay fixed for this instance while the two states are read live.
     */
    override fun invoke() {
        handleAdjustBack(isOnlineProcessing, hasUnsavedEdits, onBack, showLeaveOnlineDialog, showDiscardDialog)
    }
}
