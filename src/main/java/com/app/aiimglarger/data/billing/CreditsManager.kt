package com.app.aiimglarger.data.billing

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Credits a free user spends on processing and saving, kept in SharedPreferences. A new install
 * starts with FREE_CREDITS; a rewarded ad adds more.
 */
class CreditsManager(context: Context) {
    companion object {
        private const val PREFS_NAME = "credits"
        private const val KEY_CREDITS = "credits"
        const val FREE_CREDITS = 3
    }

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val _credits = MutableStateFlow(prefs.getInt(KEY_CREDITS, FREE_CREDITS))
    val credits: StateFlow<Int> = _credits.asStateFlow()

    fun getCredits(): Int = _credits.value

    /** Spends one credit; false when none is left. */
    @Synchronized
    fun consumeCredit(): Boolean {
        val current = _credits.value
        if (current <= 0) return false
        store(current - 1)
        return true
    }

    @Synchronized
    fun addCredits(amount: Int) {
        store(_credits.value + amount)
    }

    private fun store(value: Int) {
        prefs.edit().putInt(KEY_CREDITS, value).apply()
        _credits.value = value
    }
}
