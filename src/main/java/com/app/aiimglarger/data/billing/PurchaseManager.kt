package com.app.aiimglarger.data.billing

import android.content.Context
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Whether the user owns Pro (a subscription or the lifetime purchase). The answer is cached in
 * SharedPreferences and only changed by a purchase, a restore, or a billing query that succeeded.
 */
class PurchaseManager(context: Context, private val billingManager: BillingManager) {
    companion object {
        private const val PREFS_NAME = "purchase"
        private const val KEY_PURCHASE_TYPE = "purchase_type"
        private val PRO_PRODUCTS = listOf(
            BillingManager.MONTHLY_SUBSCRIPTION,
            BillingManager.YEARLY_SUBSCRIPTION,
            BillingManager.LIFETIME_PURCHASE
        )
    }

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val _purchaseType = MutableStateFlow(prefs.getString(KEY_PURCHASE_TYPE, null))
    /** Product id of the owned Pro product, or null. */
    val purchaseType: StateFlow<String?> = _purchaseType.asStateFlow()

    private val _hasPurchase = MutableStateFlow(_purchaseType.value != null)
    val hasPurchase: StateFlow<Boolean> = _hasPurchase.asStateFlow()

    init {
        CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
            billingManager.purchaseState.collect { state ->
                when (state) {
                    is PurchaseState.Success -> update(listOf(state.purchase))
                    is PurchaseState.Restored -> update(state.purchases)
                    else -> Unit
                }
            }
        }
    }

    suspend fun hasPurchase(): Boolean = _hasPurchase.value

    /** Refreshes the cache from billing; a failed query keeps the last known state. */
    suspend fun syncPurchaseStatus() {
        val purchases = billingManager.queryPurchases()
        if (billingManager.lastQuerySucceeded) update(purchases, clearWhenNone = true)
    }

    /** Pro users always may save; free users need a credit left. */
    suspend fun canSave(creditsManager: CreditsManager): Boolean =
        hasPurchase() || creditsManager.getCredits() > 0

    private fun update(purchases: List<Purchase>, clearWhenNone: Boolean = false) {
        val owned = purchases
            .filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            .flatMap { it.products }
            .firstOrNull { it in PRO_PRODUCTS }
        if (owned == null && !clearWhenNone) return
        prefs.edit().putString(KEY_PURCHASE_TYPE, owned).apply()
        _purchaseType.value = owned
        _hasPurchase.value = owned != null
    }
}
