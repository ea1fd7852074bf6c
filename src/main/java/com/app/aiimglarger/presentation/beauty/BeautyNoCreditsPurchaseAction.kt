package com.app.aiimglarger.presentation.beauty

import androidx.compose.runtime.MutableState

/** The no-credits dialog's purchase action on the Beauty screen. */
class BeautyNoCreditsPurchaseAction(
    val hasCredits: Boolean,
    val isSubscribed: Boolean,
    val onNavigateToSubscription: () -> Unit,
    val showExitDialog: MutableState<Boolean>,
    val isSaving: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Forwards the captured flags and state holders unchanged, so every decision about credits,
     * subscription and dialogs is made by handleNoCreditsPurchase.
     */
    override fun invoke() {
        handleNoCreditsPurchase(hasCredits, isSubscribed, onNavigateToSubscription, showExitDialog, isSaving)
    }
}
