package com.app.aiimglarger.presentation.beauty

import androidx.compose.runtime.MutableState

/** Extracted lambda body for BeautyScreen invoke. */
class BeautyScreenLambda15(
    val credits: Boolean,
    val isSubscribed: Boolean,
    val onNavigateToSubscription: () -> Unit,
    val showExitDialog: MutableState<Boolean>,
    val isSaving: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Forwards the captured flags and state holders unchanged, so every decision about credits,
     * subscription and dialogs is made by handleBeautyAction.
     */
    override fun invoke() {
        handleBeautyAction(credits, isSubscribed, onNavigateToSubscription, showExitDialog, isSaving)
    }
}
