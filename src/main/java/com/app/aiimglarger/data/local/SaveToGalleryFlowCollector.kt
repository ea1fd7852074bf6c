/*
 * Maps each preferences snapshot to the save-to-gallery flag and forwards it downstream.
 */
package com.app.aiimglarger.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for saveToGallery flow.
 */
internal class SaveToGalleryFlowCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key forwards true, so gallery saving defaults on.
        collector.emit(value[PreferencesManager.KEY_SAVE_TO_GALLERY] ?: true)
    }
}
