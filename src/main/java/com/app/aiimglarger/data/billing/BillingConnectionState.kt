package com.app.aiimglarger.data.billing

/**
 * Connection state of the billing client. BillingManager sets the CONNECTED / CONNECTING /
 * DISCONNECTED constants; observers match on the subtypes.
 */
sealed class BillingConnectionState {
    object Connected : BillingConnectionState()
    object Connecting : BillingConnectionState()
    object Disconnected : BillingConnectionState()
    data class Error(val message: String) : BillingConnectionState()

    companion object {
        val CONNECTED: BillingConnectionState = Connected
        val CONNECTING: BillingConnectionState = Connecting
        val DISCONNECTED: BillingConnectionState = Disconnected
    }
}
