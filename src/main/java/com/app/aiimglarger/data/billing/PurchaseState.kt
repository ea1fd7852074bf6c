package com.app.aiimglarger.data.billing

import com.android.billingclient.api.Purchase

/** Progress and outcome of a purchase or restore started through BillingManager. */
sealed class PurchaseState {
    object Idle : PurchaseState()
    object Loading : PurchaseState()
    object Cancelled : PurchaseState()
    object AlreadyOwned : PurchaseState()
    object Pending : PurchaseState()
    data class Success(val purchase: Purchase) : PurchaseState()
    data class Restored(val purchases: List<Purchase>) : PurchaseState()
    data class Error(val message: String) : PurchaseState()
}
