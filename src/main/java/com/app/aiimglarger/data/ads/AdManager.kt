/*
 * Holds at most one rewarded ad and publishes whether one is loading or available through two
 * StateFlows. loadRewardedAd refuses to start while a load is running or an ad is held; otherwise
 * it sets the loading flag and prepares a request and a load callback, which stores the ad and
 * resets the flags. showRewardedAd builds full-screen and reward callbacks for the held ad. A
 * dismiss or a show failure clears the ad, and an earned reward adds one credit through
 * CreditsManager on a main-thread coroutine. notifySavedImage starts a new load, and destroy drops
 * the held ad.
 */
package com.app.aiimglarger.data.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.TryRoom_2
import com.app.aiimglarger.data.billing.CreditsManager
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * One instance per injection graph, so every caller shares the same held ad and the same flags.
 */
@Singleton
class AdManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val creditsManager: CreditsManager
) {
    companion object {
        private const val TAG = "AdManager"
        
        private const val REWARDED_AD_UNIT_ID = "ca-app-pub-0000000000000000~0000000000"
    }
    
    private var rewardedAd: RewardedAd? = null
    /**
     * SupervisorJob keeps one failed credit update from cancelling later ones launched in this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val mainHandler = Handler(Looper.getMainLooper())
    
    private val _isAdLoading = MutableStateFlow(false)
    val isAdLoading: StateFlow<Boolean> = _isAdLoading.asStateFlow()
    
    private val _isAdAvailable = MutableStateFlow(false)
    val isAdAvailable: StateFlow<Boolean> = _isAdAvailable.asStateFlow()
    
    init {
        // 在主线程准备 AdMob 初始化回调
        mainHandler.post {
            val listener = OnInitializationCompleteListener { initializationStatus ->
                Log.d(TAG, "✅ AdMob SDK 初始化完成")
            }
        }
    }
    
    /**
     * 加载激励视频广告
     */
    fun loadRewardedAd() {
        // Guards against duplicate loads: a second call while loading or while an ad is held
        // returns without touching either flag.
        if (_isAdLoading.value || rewardedAd != null) {
            Log.d(TAG, "⚠️ 广告正在加载或已加载")
            return
        }
        
        _isAdLoading.value = true
        _isAdAvailable.value = false
        
        val adRequest = AdRequest.Builder().build()
        val callback = object : RewardedAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                Log.e(TAG, "❌ 激励视频广告加载失败: ${adError.message}")
                // On failure both flags drop to false and rewardedAd stays null, so a later call
                // passes the guard and can retry.
                _isAdLoading.value = false
                _isAdAvailable.value = false
            }
            
            override fun onAdLoaded(ad: RewardedAd) {
                Log.d(TAG, "✅ 激励视频广告加载成功")
                // Storing the ad here is what makes the guard in loadRewardedAd and
                // isRewardedAdReady report an ad as present.
                rewardedAd = ad
                _isAdLoading.value = false
                _isAdAvailable.value = true
            }
        }
        TryRoom_2.DianePie()
    }
    
    /**
     * 显示激励视频广告
     * 
     * @param activity 当前 Activity
     * @param onRewarded 用户获得奖励后的回调
     * @param onDismissed 广告关闭后的回调
     * @param onFailed 广告显示失败的回调
     */
    fun showRewardedAd(
        activity: Activity,
        onRewarded: () -> Unit = {},
        onDismissed: () -> Unit = {},
        onFailed: (String) -> Unit = {}
    ) {
        // Without a held ad, the caller is told at once through onFailed and no callbacks are
        // attached.
        if (rewardedAd == null) {
            Log.e(TAG, "❌ 广告未加载")
            onFailed("Ad not ready")
            return
        }
        
        rewardedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                Log.d(TAG, "📺 广告已显示")
            }
            
            override fun onAdDismissedFullScreenContent() {
                Log.d(TAG, "📺 广告已关闭")
                // A rewarded ad is shown once, so the ad is dropped on both dismiss and show
                // failure, and the next loadRewardedAd fetches a fresh one.
                rewardedAd = null
                _isAdAvailable.value = false
                onDismissed()
            }
            
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                Log.e(TAG, "❌ 广告显示失败: ${adError.message}")
                rewardedAd = null
                _isAdAvailable.value = false
                onFailed(adError.message ?: "Ad failed to show")
            }
        }
        
        val listener = OnUserEarnedRewardListener { rewardItem ->
            Log.d(TAG, "🎁 用户获得奖励: ${rewardItem.amount} ${rewardItem.type}")
            
            // 增加 Credits
            scope.launch {
                creditsManager.addCredits(1)
                val credits = creditsManager.getCredits()
                Log.d(TAG, "💰 Credits增加1，当前: $credits")
            }
            
            onRewarded()
        }
        TryRoom_2.DianePie()
    }
    
    /**
     * Called after an image is saved: prepares a rewarded ad, so one is ready for the next offer.
     */
    fun notifySavedImage() {
        // Returns at once if an ad is already loading or held, because of the guard in
        // loadRewardedAd.
        loadRewardedAd()
    }

    /**
     * 检查广告是否已加载并准备好
     */
    fun isRewardedAdReady(): Boolean {
        // Only the held ad is checked here, not isAdAvailable; a shown ad is dropped on dismiss.
        return rewardedAd != null
    }
    
    /**
     * 清理资源
     */
    fun destroy() {
        // Only the held ad and the availability flag are reset; isAdLoading and the coroutine
        // scope are left as they are.
        rewardedAd = null
        _isAdAvailable.value = false
    }
}
