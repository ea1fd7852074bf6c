/*
 * Wraps the Google Play Billing client as an app-wide singleton that connects on creation, loads
 * the three product offers and reports billing progress through StateFlows. Once setup succeeds it
 * loads products and then queries owned purchases in a background coroutine, and it reconnects
 * whenever the service disconnects. A purchase starts in launchPurchaseFlow, but its result
 * arrives later through onPurchasesUpdated, which hands each purchase to handlePurchase for
 * acknowledgement and state updates. queryPurchases also acknowledges purchases still pending
 * acknowledgement and records in lastQuerySucceeded whether an empty answer can be trusted.
 * hasActivePurchase and restorePurchases are built on that query.
 */
package com.app.aiimglarger.data.billing

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Google Play Billing管理类
 * 负责处理内购、订阅、验证等操作
 */
@Singleton
class BillingManager @Inject constructor(
    @ApplicationContext private val context: Context
) : PurchasesUpdatedListener {

    /**
     * These product IDs drive the product query, the display sort order and the ownership check in
     * hasActivePurchase, so a product must be listed here to be shown or recognised.
     */
    companion object {
        private const val TAG = "BillingManager"

        // 产品ID
        const val MONTHLY_SUBSCRIPTION = "ie.subscription.monthly"
        const val YEARLY_SUBSCRIPTION = "aie.subscription.yearly"
        const val LIFETIME_PURCHASE = "aie.subscription.lifetime"
    }

    /**
     * Registering this class as the listener routes every purchase result to onPurchasesUpdated;
     * enablePendingPurchases lets the client report PENDING purchases, which handlePurchase
     * handles separately.
     */
    private val billingClient: BillingClient = BillingClient.newBuilder(context)
        .setListener(this)
        .enablePendingPurchases()
        .build()

    // 状态流
    private val _connectionState = MutableStateFlow(BillingConnectionState.DISCONNECTED)
    /**
     * Moves CONNECTING to CONNECTED or DISCONNECTED from the connection callbacks; observers read
     * it but only this class writes it.
     */
    val connectionState: StateFlow<BillingConnectionState> = _connectionState.asStateFlow()

    private val _products = MutableStateFlow<List<ProductDetails>>(emptyList())
    /**
     * Holds the last successful product load, already sorted monthly, yearly, lifetime; it stays
     * empty until loadProducts runs with a ready client.
     */
    val products: StateFlow<List<ProductDetails>> = _products.asStateFlow()

    private val _purchaseState = MutableStateFlow<PurchaseState>(PurchaseState.Idle)
    /**
     * Carries the outcome of the latest purchase, restore or error; it keeps its value until the
     * next event or resetPurchaseState.
     */
    val purchaseState: StateFlow<PurchaseState> = _purchaseState.asStateFlow()

    /**
     * SupervisorJob keeps one failed child coroutine (one purchase handler, say) from cancelling
     * the others launched on this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // 查询购买是否成功（连接/查询异常 != 用户确实未购买）
    // 本地缓存只在查询成功时才允许修改，失败时保持上次已知状态
    @Volatile
    var lastQuerySucceeded: Boolean = false
        /**
         * Marked volatile because it is written from IO coroutines and read from other threads;
         * callers check it to tell "query failed" from "nothing owned" after an empty list.
         */
        private set

    init {
        // 异步连接Billing客户端
        connectToBillingService()
        // Set once the connection request has been issued; queryPurchases overwrites it when the
        // post-connection query or any later query finishes.
        lastQuerySucceeded = true
    }

    /**
     * 连接到Billing服务
     * 使用异步方式
     */
    private fun connectToBillingService() {
        // An already-ready client is only marked CONNECTED here; this branch does not reload
        // products or purchases.
        if (billingClient.isReady) {
            Log.d(TAG, "✅ Billing client已连接")
            _connectionState.value = BillingConnectionState.CONNECTED
            return
        }

        _connectionState.value = BillingConnectionState.CONNECTING

        // startConnection returns at once, and the result comes back through the callbacks below.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "✅ Billing服务连接成功")
                    _connectionState.value = BillingConnectionState.CONNECTED

                    // 连接成功后，在后台查询产品和购买记录
                    scope.launch {
                        // Products load before purchases run, and both run in the same coroutine,
                        // so the purchase query sees the client already checked as ready.
                        loadProducts()
                        queryPurchases()
                    }
                } else {
                    Log.e(TAG, "❌ Billing服务连接失败: ${billingResult.debugMessage}")
                    _connectionState.value = BillingConnectionState.DISCONNECTED
                }
            }

            override fun onBillingServiceDisconnected() {
                Log.w(TAG, "⚠️ Billing服务断开连接，尝试重连...")
                _connectionState.value = BillingConnectionState.DISCONNECTED
                // 尝试重连
                scope.launch {
                    // The reconnect is launched rather than called inline so the callback returns
                    // first; each disconnect starts one new connection attempt.
                    connectToBillingService()
                }
            }
        })
    }

    /**
     * 加载产品信息
     */
    suspend fun loadProducts(): Unit = withContext(Dispatchers.IO) {
        // Without a ready client, it returns without changing _products, so observers keep the
        // previous list.
        if (!billingClient.isReady) {
            Log.e(TAG, "❌ Billing client未连接")
            return@withContext
        }

        try {
            // 查询订阅产品
            val subscriptionProducts = listOf(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(MONTHLY_SUBSCRIPTION)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build(),
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(YEARLY_SUBSCRIPTION)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build()
            )

            // 查询一次性产品(终身会员)
            val inAppProducts = listOf(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(LIFETIME_PURCHASE)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            )

            val productDetailsList = mutableListOf<ProductDetails>()

            // 查询订阅
            val subsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(subscriptionProducts)
                .build()

            // Subscriptions and one-time products are queried in separate requests, each holding
            // products of one type; if one request fails, the other's results are still published.
            val subsResult = billingClient.queryProductDetails(subsParams)
            if (subsResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                subsResult.productDetailsList?.let { productDetailsList.addAll(it) }
                Log.d(TAG, "✅ 查询到${subsResult.productDetailsList?.size ?: 0}个订阅产品")
            } else {
                Log.e(TAG, "❌ 查询订阅产品失败: ${subsResult.billingResult.debugMessage}")
            }

            // 查询一次性产品
            val inAppParams = QueryProductDetailsParams.newBuilder()
                .setProductList(inAppProducts)
                .build()

            val inAppResult = billingClient.queryProductDetails(inAppParams)
            if (inAppResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                inAppResult.productDetailsList?.let { productDetailsList.addAll(it) }
                Log.d(TAG, "✅ 查询到${inAppResult.productDetailsList?.size ?: 0}个一次性购买产品")
            } else {
                Log.e(TAG, "❌ 查询一次性购买产品失败: ${inAppResult.billingResult.debugMessage}")
            }

            // 排序: 月度 < 年度 < 终身
            val sortedProducts = productDetailsList.sortedBy {
                // Example: results arriving as yearly, lifetime, monthly become monthly, yearly,
                // lifetime; unknown IDs get key 3 and sortedBy keeps them last in arrival order.
                when (it.productId) {
                    MONTHLY_SUBSCRIPTION -> 0
                    YEARLY_SUBSCRIPTION -> 1
                    LIFETIME_PURCHASE -> 2
                    else -> 3
                }
            }

            // Only reached without an exception; a thrown error leaves the previous product list
            // in place.
            _products.value = sortedProducts
            Log.d(TAG, "✅ 加载了${sortedProducts.size}个产品")

        } catch (e: Exception) {
            Log.e(TAG, "❌ 加载产品失败: ${e.message}", e)
        }
    }

    /**
     * 启动购买流程
     * ⚠️ 必须在Activity上下文中调用
     */
    suspend fun launchPurchaseFlow(
        activity: Activity,
        productDetails: ProductDetails
    ): Boolean {
        if (!billingClient.isReady) {
            Log.e(TAG, "❌ Billing client未连接")
            // Fails fast with an Error state so the UI can react without waiting for a billing
            // callback.
            _purchaseState.value = PurchaseState.Error("Billing service not connected")
            return false
        }

        // Loading stays until onPurchasesUpdated reports a result; the flow's outcome never comes
        // back through this method.
        _purchaseState.value = PurchaseState.Loading

        val productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .apply {
                    // 订阅需要设置offer token
                    if (productDetails.productType == BillingClient.ProductType.SUBS) {
                        // Subscriptions use the first offer's token; if the product has no offers,
                        // no token is set and the builder is used as is.
                        productDetails.subscriptionOfferDetails
                            ?.firstOrNull()
                            ?.let { setOfferToken(it.offerToken) }
                    }
                }
                .build()

            val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(listOf(productDetailsParams))
                .build()

            val billingResult = billingClient.launchBillingFlow(activity, billingFlowParams)

            // OK here only means the purchase sheet opened; true does not mean the user paid.
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                Log.e(TAG, "❌ 启动购买流程失败: ${billingResult.debugMessage}")
                _purchaseState.value = PurchaseState.Error(billingResult.debugMessage)
                return false
            }

            Log.d(TAG, "✅ 购买流程已启动")
            return true
    }

    /**
     * 购买更新监听器
     * 处理购买结果
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: List<Purchase>?
    ) {
        // Called by the billing client for purchases started from launchPurchaseFlow.
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // Each purchase is handled in its own coroutine, so with several purchases the
                // last one to finish sets purchaseState; an OK result with a null list changes
                // nothing and leaves Loading.
                purchases?.forEach { purchase ->
                    scope.launch {
                        handlePurchase(purchase)
                    }
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                Log.d(TAG, "⚠️ 用户取消购买")
                _purchaseState.value = PurchaseState.Cancelled
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Log.d(TAG, "⚠️ 已经拥有该产品")
                _purchaseState.value = PurchaseState.AlreadyOwned
                // 已拥有时重新查询购买记录
                scope.launch {
                    // The refreshed list is discarded here; the call is for its side effects,
                    // namely updating lastQuerySucceeded and acknowledging unacknowledged
                    // purchases.
                    queryPurchases()
                }
            }
            else -> {
                Log.e(TAG, "❌ 购买失败: ${billingResult.debugMessage}")
                _purchaseState.value = PurchaseState.Error(billingResult.debugMessage)
            }
        }
    }

    /**
     * 处理购买
     */
    private suspend fun handlePurchase(purchase: Purchase) = withContext(Dispatchers.IO) {
        Log.d(TAG, "📦 收到购买更新: ${purchase.products}")
        Log.d(TAG, "📦 购买状态: ${purchase.purchaseState}")
        Log.d(TAG, "📦 订单ID: ${purchase.orderId}")

        // Only PURCHASED purchases are acknowledged; PENDING ones are not, and queryPurchases
        // acknowledges them after they complete.
        when (purchase.purchaseState) {
            Purchase.PurchaseState.PURCHASED -> {
                if (!purchase.isAcknowledged) {
                    // This suspends through all retries before Success is published, and Success
                    // is set whatever the acknowledgement outcome, because acknowledgePurchase
                    // only logs failures.
                    acknowledgePurchase(purchase)
                }

                _purchaseState.value = PurchaseState.Success(purchase)
                Log.d(TAG, "✅ 购买成功")
            }
            Purchase.PurchaseState.PENDING -> {
                Log.d(TAG, "⏳ 购买待确认(如UPI/网银支付中)")
                _purchaseState.value = PurchaseState.Pending
            }
            Purchase.PurchaseState.UNSPECIFIED_STATE -> {
                Log.w(TAG, "⚠️ 未指定购买状态")
                _purchaseState.value = PurchaseState.Error("Unspecified purchase state")
            }
            else -> {
                Log.e(TAG, "❌ 未知购买状态: ${purchase.purchaseState}")
                _purchaseState.value = PurchaseState.Error("Unknown purchase state")
            }
        }
    }

    /**
     * 确认购买
     */
    private suspend fun acknowledgePurchase(purchase: Purchase): Unit = withContext(Dispatchers.IO) {
        // Acknowledgement is identified only by the purchase token, so repeated attempts send the
        // same request.
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()

        // 重试3次
        repeat(3) { attempt ->
            try {
                // Each attempt either returns on OK or falls through to a delay; thrown exceptions
                // are caught per attempt so the loop continues.
                val result = billingClient.acknowledgePurchase(params)
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "✅ 购买已确认 (attempt ${attempt + 1}): ${purchase.products}")
                    return@withContext
                }

                Log.e(
                    TAG,
                    "❌ 确认购买失败 (attempt ${attempt + 1}): ${result.debugMessage}"
                )

                // Delays are 2000 ms after the first failure and 4000 ms after the second, with
                // none after the third, so giving up takes at most about 6 seconds of waiting plus
                // call time.
                if (attempt < 2) {
                    // 短暂延迟后重试
                    kotlinx.coroutines.delay((attempt + 1) * 2000L)
                }
            } catch (e: Exception) {
                Log.e(
                    TAG,
                    "❌ 确认购买异常 (attempt ${attempt + 1}): ${e.message}",
                    e
                )

                if (attempt < 2) {
                    // Same backoff as the error-code path, so exceptions and non-OK codes are
                    // retried alike.
                    kotlinx.coroutines.delay((attempt + 1) * 2000L)
                }
            }
        }

        // 所有尝试均失败，记录错误
        Log.e(TAG, "❌ 购买确认最终失败，将在下次启动重试: ${purchase.products}")
    }

    /**
     * 查询已购买的产品
     * 包括订阅和一次性购买
     *
     * @return 已购买列表；查询失败时返回空列表，并将lastQuerySucceeded置为false(调用方应保持现有状态)
     */
    suspend fun queryPurchases(): List<Purchase> = withContext(Dispatchers.IO) {
        // An empty list alone is ambiguous, so every failure path also clears lastQuerySucceeded.
        if (!billingClient.isReady) {
            Log.e(TAG, "❌ Billing client未连接")
            // 连接失败也视为"无法查询" — 保持本地缓存
            lastQuerySucceeded = false
            return@withContext emptyList()
        }

        val allPurchases = mutableListOf<Purchase>()
        var subsQuerySuccess = false
        var inappQuerySuccess = false

        try {
            // 查询订阅
            val subsParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build()

            // Subscriptions and one-time purchases need separate queries; each category's success
            // is tracked on its own so one failure does not discard the other.
            val subsResult = billingClient.queryPurchasesAsync(subsParams)
            if (subsResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                allPurchases.addAll(subsResult.purchasesList)
                subsQuerySuccess = true
                Log.d(TAG, "✅ 查询到${subsResult.purchasesList.size}个订阅")
            } else {
                Log.e(TAG, "❌ 查询订阅失败: ${subsResult.billingResult.debugMessage}")
            }

            // 查询一次性购买
            val inAppParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build()

            val inAppResult = billingClient.queryPurchasesAsync(inAppParams)
            if (inAppResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                allPurchases.addAll(inAppResult.purchasesList)
                inappQuerySuccess = true
                Log.d(TAG, "✅ 查询到${inAppResult.purchasesList.size}个一次性购买")
            } else {
                Log.e(TAG, "❌ 查询一次性购买失败: ${inAppResult.billingResult.debugMessage}")
            }

            // 核心安全规则：两类查询都失败时，结果不可信，不清除本地状态
            // 只要有一类查询成功，就可以信任该类别的返回值（即使为空列表 = 确认未购买）
            if (!subsQuerySuccess && !inappQuerySuccess) {
                Log.e(TAG, "❌ 订阅和一次性购买查询全部失败，结果不可信，不清除本地状态")
                lastQuerySucceeded = false
                return@withContext emptyList()
            }

            lastQuerySucceeded = true
            Log.d(TAG, "✅ 查询到${allPurchases.size}个已购买产品 (subs=$subsQuerySuccess, inapp=$inappQuerySuccess)")

            // 自动确认未确认的购买
            allPurchases.forEach { purchase ->
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                    !purchase.isAcknowledged) {
                    // Acknowledgements run one after another inside the query, so each
                    // unacknowledged purchase can add up to the retry waits before the list is
                    // returned.
                    acknowledgePurchase(purchase)
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, "❌ 查询购买失败: ${e.message}", e)
            // Any exception in the block, including one after the flag was set true, resets it and
            // returns an empty list.
            lastQuerySucceeded = false
            return@withContext emptyList()
        }

        allPurchases
    }

    /**
     * 是否持有有效的订阅或终身购买
     */
    suspend fun hasActivePurchase(): Boolean = withContext(Dispatchers.IO) {
        // Also returns false when the query failed, so callers need lastQuerySucceeded to tell
        // that apart from "not purchased".
        val purchases = queryPurchases()
        // Only PURCHASED items count, and a purchase matches if any product it contains is one of
        // the three known IDs.
        purchases.any { purchase ->
            purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
            (purchase.products.contains(MONTHLY_SUBSCRIPTION) ||
             purchase.products.contains(YEARLY_SUBSCRIPTION) ||
             purchase.products.contains(LIFETIME_PURCHASE))
        }
    }

    /**
     * 恢复购买
     */
    suspend fun restorePurchases(): Boolean = withContext(Dispatchers.IO) {
        try {
            val purchases = queryPurchases()
            // Any returned purchase counts, including pending ones, and a failed query also
            // produces an empty list, which ends up as "No purchases found".
            if (purchases.isNotEmpty()) {
                // Restored carries the full purchase list, so observers can inspect which products
                // came back.
                _purchaseState.value = PurchaseState.Restored(purchases)
                Log.d(TAG, "✅ 恢复了${purchases.size}个购买")
                true
            } else {
                _purchaseState.value = PurchaseState.Error("No purchases found")
                Log.d(TAG, "⚠️ 没有找到购买记录")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ 恢复购买失败: ${e.message}", e)
            // Uses "Unknown error" when the exception has no message, so the Error state always
            // holds text.
            _purchaseState.value = PurchaseState.Error(e.message ?: "Unknown error")
            false
        }
    }

    /**
     * 重置购买状态
     */
    fun resetPurchaseState() {
        // Lets the UI clear a finished result so the next observer does not act on a stale Success
        // or Error.
        _purchaseState.value = PurchaseState.Idle
    }

    /**
     * 结束连接
     */
    fun endConnection() {
        // After this the client is no longer ready, so every method that checks isReady fails
        // until a new connection is made.
        billingClient.endConnection()
        Log.d(TAG, "🔌 Billing连接已关闭")
    }
}
