/*
 * Maps each preferences snapshot to the pro flag and forwards it downstream.
 */
package com.app.aiimglarger.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for hasPro flow.
 */
internal class HasProFlowCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key forwards false, unlike the other Boolean flags here.
        collector.emit(value[PreferencesManager.KEY_HAS_PRO] ?: false)
    }
}
