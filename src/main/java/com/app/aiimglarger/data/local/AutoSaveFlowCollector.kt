/*
 * Maps each preferences snapshot to the auto-save flag and forwards it downstream.
 */
package com.app.aiimglarger.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for autoSave flow.
 */
internal class AutoSaveFlowCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key forwards true, so auto-save defaults on.
        collector.emit(value[PreferencesManager.KEY_AUTO_SAVE] ?: true)
    }
}
