/*
 * Exposes billing, purchase and credit state to a purchase screen as StateFlows and forwards the
 * screen's actions to BillingManager, PurchaseManager and CreditsManager. Upstream flows are
 * converted with a five-second WhileSubscribed window and a default value that is seen until the
 * first emission. Three local flows hold the selected product id, a loading flag and an alert
 * text, and only this class writes them. The init block starts a product load and a purchase sync,
 * then logs connection states and product lists. Product loading, purchases and restores raise the
 * loading flag around the billing call, and purchase and restore failures write an alert.
 */
package com.app.aiimglarger.presentation.purchase

import android.app.Activity
import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.android.billingclient.api.ProductDetails
import com.app.aiimglarger.data.billing.BillingConnectionState
import com.app.aiimglarger.data.billing.BillingManager
import com.app.aiimglarger.data.billing.CreditsManager
import com.app.aiimglarger.data.billing.PurchaseManager
import com.app.aiimglarger.data.billing.PurchaseState

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 订阅购买ViewModel
 */
@HiltViewModel
class PurchaseViewModel @Inject constructor(
    private val billingManager: BillingManager,
    private val purchaseManager: PurchaseManager,
    private val creditsManager: CreditsManager
) : ViewModel() {

    // ========== 暴露给UI的状态 ==========

    /**
     * 产品列表
     */
    val products: StateFlow<List<ProductDetails>> = billingManager.products
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * 购买状态
     */
    val purchaseState: StateFlow<PurchaseState> = billingManager.purchaseState
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), PurchaseState.Idle)

    /**
     * 是否有有效购买
     */
    val hasPurchase: StateFlow<Boolean> = purchaseManager.hasPurchase
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /**
     * 购买类型
     */
    val purchaseType: StateFlow<String?> = purchaseManager.purchaseType
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * 当前Credits
     */
    val credits: StateFlow<Int> = creditsManager.credits
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    /**
     * 当前选中的产品ID
     */
    private val _selectedProductId = MutableStateFlow<String?>(null)
    /**
     * Read-only view so the UI can observe the selection but only selectProduct can change it.
     */
    val selectedProductId: StateFlow<String?> = _selectedProductId.asStateFlow()

    /**
     * 是否显示加载指示器
     */
    private val _showLoading = MutableStateFlow(false)
    val showLoading: StateFlow<Boolean> = _showLoading.asStateFlow()

    /**
     * 通用提示信息（用于UI显示）
     */
    private val _alertMessage = MutableStateFlow<String?>(null)
    val alertMessage: StateFlow<String?> = _alertMessage.asStateFlow()

    /**
     * StateFlow drops a value equal to the current one, so the alert must be reset to null before
     * the same text (for example a second "Restore Succeeded") would reach the UI again.
     */
    fun clearAlertMessage() {
        _alertMessage.value = null
    }

    fun dismissLoading() {
        _showLoading.value = false
    }

    /**
     * Both calls only launch coroutines, so the product load and the purchase sync run
     * concurrently and neither waits for the other.
     */
    init {
        loadProducts()
        syncPurchaseStatus()

        // 监听Billing连接状态
        viewModelScope.launch {
            // Connection states are only logged here and never change the UI-facing flows.
            billingManager.connectionState.collect { state ->
                when (state) {
                    is BillingConnectionState.Connected -> {
                        Log.d("PurchaseViewModel", "✅ Billing已连接")
                    }
                    is BillingConnectionState.Disconnected -> {
                        Log.w("PurchaseViewModel", "⚠️ Billing已断开")
                    }
                    is BillingConnectionState.Connecting -> {
                        Log.d("PurchaseViewModel", "🔄 Billing连接中...")
                    }
                    is BillingConnectionState.Error -> {
                        Log.e("PurchaseViewModel", "❌ Billing错误: ${state.message}")
                    }
                }
            }
        }

        // 监听产品列表变化
        viewModelScope.launch {
            // This collector lives as long as viewModelScope, so products always has a subscriber,
            // WhileSubscribed never stops it, and products.value stays current for
            // selectedProduct.
            products.collect { products ->
                if (products.isNotEmpty()) {
                    Log.d("PurchaseViewModel", "✅ 产品加载完成: ${products.size}个")
                    products.forEach { product ->
                        Log.d("PurchaseViewModel", "  - ${product.productId}: ${product.name}")
                    }
                } else {
                    Log.w("PurchaseViewModel", "⚠️ 未加载到产品")
                }
            }
        }
    }

    /**
     * 加载产品列表
     */
    fun loadProducts() {
        viewModelScope.launch {
            Log.d("PurchaseViewModel", "🔄 开始加载产品...")
            // The flag is raised before the suspend call and lowered after it returns, so the UI
            // shows loading for the whole load.
            _showLoading.value = true
            billingManager.loadProducts()
            _showLoading.value = false
            Log.d("PurchaseViewModel", "✅ 产品加载完成")
        }
    }

    /**
     * 选择产品
     */
    fun selectProduct(productId: String) {
        // Only the id is stored and selectedProduct resolves it on each read, so an id absent from
        // the current list yields null.
        _selectedProductId.value = productId
    }

    /**
     * 获取选中的产品详情
     */
    val selectedProduct: ProductDetails?
        get() = products.value.find { it.productId == _selectedProductId.value }

    /**
     * 启动购买流程
     */
    fun purchaseProduct(activity: Activity, product: ProductDetails) {
        viewModelScope.launch {
            _showLoading.value = true
            try {
                // A false return and a thrown exception both lower the loading flag and set an
                // alert. On true the flag stays raised until dismissLoading or another action
                // lowers it.
                val success = billingManager.launchPurchaseFlow(activity, product)
                if (!success) {
                    _showLoading.value = false
                    _alertMessage.value = "Failed to start purchase flow"
                }
            } catch (e: Exception) {
                _showLoading.value = false
                _alertMessage.value = "Error: ${e.message}"
                Log.e("PurchaseViewModel", "购买失败", e)
            }
        }
    }

    /**
     * 恢复购买
     */
    fun restorePurchases() {
        viewModelScope.launch {
            _showLoading.value = true
            // The loading flag is lowered before the result is checked, so it is cleared for both
            // outcomes.
            val success = billingManager.restorePurchases()
            _showLoading.value = false
            if (!success) {
                _alertMessage.value = "No purchases found or subscription expired"
            } else {
                // The purchase sync runs only after a successful restore, before the success alert
                // is posted.
                purchaseManager.syncPurchaseStatus()
                _alertMessage.value = "Restore Succeeded"
            }
        }
    }

    /**
     * 同步购买状态
     */
    fun syncPurchaseStatus() {
        viewModelScope.launch {
            purchaseManager.syncPurchaseStatus()
        }
    }

    /**
     * 重置购买状态
     */
    fun resetPurchaseState() {
        // A plain synchronous call with no coroutine, so the reset happens before this method
        // returns.
        billingManager.resetPurchaseState()
    }
}
