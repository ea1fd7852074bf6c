/*
 * Holds UI state for the main screen. The selected tab and the selected PhotoAIType are kept as
 * local state flows, and the pro, purchase, credits and ad-availability flows are adapted from the
 * injected managers. Screens read only the read-only StateFlows and change local state through
 * selectTab, selectPhotoAIType and clearSelection.
 */
package com.app.aiimglarger.presentation

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.app.aiimglarger.data.ads.AdManager
import com.app.aiimglarger.data.billing.CreditsManager
import com.app.aiimglarger.data.billing.PurchaseManager
import com.app.aiimglarger.data.local.PreferencesManager
import com.app.aiimglarger.data.model.PhotoAIType
import com.app.aiimglarger.presentation.main.TabItem
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn

@HiltViewModel
class MainViewModel
    @Inject
    constructor(
        private val preferencesManager: PreferencesManager,
        private val purchaseManager: PurchaseManager,
        private val creditsManager: CreditsManager,
        private val adManager: AdManager,
    ) : ViewModel() {
        private val _selectedTab = MutableStateFlow(TabItem.HOME)
        val selectedTab: StateFlow<TabItem> = _selectedTab.asStateFlow()

        // This resets the type selection to null. The backing flow is declared further down, which
        // works because this function can only be called after construction.
        fun clearSelection() {
            _selectedPhotoAIType.value = null
        }

        private val _selectedPhotoAIType = MutableStateFlow<PhotoAIType?>(null)
        val selectedPhotoAIType: StateFlow<PhotoAIType?> = _selectedPhotoAIType.asStateFlow()

        // WhileSubscribed(5000) keeps the upstream collection alive for 5 seconds after the last
        // collector leaves, so a quick resubscribe, as after rotation, does not restart it.
        // Readers see false until the first upstream value arrives.
        val hasPro: StateFlow<Boolean> =
            preferencesManager.hasPro
                .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

        val hasPurchase: StateFlow<Boolean> =
            purchaseManager.hasPurchase
                .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

        // This reads 0 until creditsManager emits, so a zero here can mean the credits are not
        // loaded yet as well as none left.
        val credits: StateFlow<Int> =
            creditsManager.credits
                .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

        val isAdAvailable: StateFlow<Boolean> =
            adManager
                .isAdAvailable
                .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

        fun selectPhotoAIType(type: PhotoAIType) {
            // Selecting the same type again emits nothing, because StateFlow drops values equal to
            // the current one.
            _selectedPhotoAIType.value = type
        }

        fun selectTab(tab: TabItem) {
            _selectedTab.value = tab
        }

        fun showRewardedAd(activity: Activity) {
        }
    }
