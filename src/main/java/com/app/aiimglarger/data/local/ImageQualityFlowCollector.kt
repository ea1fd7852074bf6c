/*
 * Maps each preferences snapshot to the image quality value and forwards it downstream.
 */
package com.app.aiimglarger.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for imageQuality flow.
 */
internal class ImageQualityFlowCollector(
    private val collector: FlowCollector<Int>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key forwards 95, and any stored value passes through unchanged.
        collector.emit(value[PreferencesManager.KEY_IMAGE_QUALITY] ?: 95)
    }
}
