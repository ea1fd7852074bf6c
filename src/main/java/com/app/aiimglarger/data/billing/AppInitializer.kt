package com.app.aiimglarger.data.billing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Started by MainActivity on each creation: BillingManager connects when it is built, and the
 * cached Pro status is refreshed from billing.
 */
class AppInitializer(
    private val billingManager: BillingManager,
    private val purchaseManager: PurchaseManager,
    private val creditsManager: CreditsManager
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun initialize() {
        scope.launch { purchaseManager.syncPurchaseStatus() }
    }
}
