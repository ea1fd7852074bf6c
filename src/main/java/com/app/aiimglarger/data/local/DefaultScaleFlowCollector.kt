/*
 * Maps each preferences snapshot to the default scale and forwards it downstream.
 */
package com.app.aiimglarger.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for defaultScale flow.
 */
internal class DefaultScaleFlowCollector(
    private val collector: FlowCollector<Int>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key forwards 4, and any stored value passes through unchanged.
        collector.emit(value[PreferencesManager.KEY_DEFAULT_SCALE] ?: 4)
    }
}
