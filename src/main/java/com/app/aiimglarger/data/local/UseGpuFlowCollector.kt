/*
 * Maps each preferences snapshot to the GPU flag and forwards it downstream.
 */
package com.app.aiimglarger.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for useGpu flow.
 */
internal class UseGpuFlowCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key forwards true, so GPU use defaults on.
        collector.emit(value[PreferencesManager.KEY_USE_GPU] ?: true)
    }
}
