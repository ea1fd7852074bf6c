package com.app.aiimglarger.presentation.batch

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Confirm button of the pro alert: closes the alert and opens the purchase screen. */
@Composable
internal fun ProAlertConfirmContent(onNavigateToPurchase: () -> Unit, showProAlert: MutableState<Boolean>) {
    // Keyed on onNavigateToPurchase so a new callback rebuilds the click handler instead of
    // calling a stale one.
    val onClick = remember(onNavigateToPurchase) {
        {
            // The alert is hidden before navigating so it is already closed when the purchase
            // screen opens.
            showProAlert.value = false
            onNavigateToPurchase()
        }
    }
    TextButton(onClick = onClick) {
        Text("Upgrade")
    }
}
