/*
 * Maps each preferences snapshot to the first-launch flag and forwards it downstream.
 */
package com.app.aiimglarger.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for isFirstLaunch flow.
 */
internal class FirstLaunchFlowCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Forwards true until false is stored under this key.
        collector.emit(value[PreferencesManager.KEY_IS_FIRST_LAUNCH] ?: true)
    }
}
