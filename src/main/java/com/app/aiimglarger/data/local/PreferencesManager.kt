/*
 * Keeps the app settings in one Preferences DataStore named settings. Each setting is read as a
 * Flow and written by a suspend setter. Every flow is cold: each collection starts its own
 * collection of dataStore.data and passes each Preferences snapshot to a per-setting collector
 * object, so a value written by any setter reaches all active collectors. Setters write inside
 * dataStore.edit, which applies the change as one transaction and suspends until it is persisted.
 */
package com.app.aiimglarger.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * The preferencesDataStore delegate keeps a single DataStore per process for this file name. A
 * second DataStore active on the same file fails at runtime, so all access must go through this
 * property.
 */
private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * App settings in DataStore; each flow and setter runs through its collector or edit file in this
 * package.
 */
@Singleton
class PreferencesManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    // The keys are internal so the collector and edit helpers in this package read and write the
    // same entries. Renaming a key or changing its type leaves values stored under the old key
    // unread.
    companion object {
        internal val KEY_AUTO_SAVE = booleanPreferencesKey("auto_save")
        internal val KEY_DEFAULT_SCALE = intPreferencesKey("default_scale")
        internal val KEY_IS_FIRST_LAUNCH = booleanPreferencesKey("is_first_launch")
        internal val KEY_HAS_PRO = booleanPreferencesKey("has_pro")
        internal val KEY_IMAGE_QUALITY = intPreferencesKey("image_quality")
        internal val KEY_SAVE_TO_GALLERY = booleanPreferencesKey("save_to_gallery")
        internal val KEY_USE_GPU = booleanPreferencesKey("use_gpu")
    }

    private val dataStore get() = context.settingsDataStore

    // Nothing is read until the flow is collected. Each new collector re-subscribes to
    // dataStore.data and first receives the current snapshot.
    val autoSave: Flow<Boolean> = flow { dataStore.data.collect(AutoSaveFlowCollector(this)) }
    val defaultScale: Flow<Int> = flow { dataStore.data.collect(DefaultScaleFlowCollector(this)) }
    val isFirstLaunch: Flow<Boolean> = flow { dataStore.data.collect(FirstLaunchFlowCollector(this)) }
    val hasPro: Flow<Boolean> = flow { dataStore.data.collect(HasProFlowCollector(this)) }
    val imageQuality: Flow<Int> = flow { dataStore.data.collect(ImageQualityFlowCollector(this)) }
    val saveToGallery: Flow<Boolean> = flow { dataStore.data.collect(SaveToGalleryFlowCollector(this)) }
    val useGpu: Flow<Boolean> = flow { dataStore.data.collect(UseGpuFlowCollector(this)) }

    // edit hands the block a mutable copy of the preferences and commits it atomically; concurrent
    // edits run one after another.
    suspend fun setAutoSave(autoSave: Boolean) { dataStore.edit { it.setAutoSaveEdit(autoSave) } }
    suspend fun setDefaultScale(scale: Int) { dataStore.edit { it.setDefaultScaleEdit(scale) } }
    suspend fun setFirstLaunchComplete() { dataStore.edit { it.setFirstLaunchCompleteEdit() } }
    suspend fun setProStatus(hasPro: Boolean) { dataStore.edit { it.setProStatusEdit(hasPro) } }
    suspend fun setImageQuality(quality: Int) { dataStore.edit { it.setImageQualityEdit(quality) } }
    suspend fun setSaveToGallery(saveToGallery: Boolean) { dataStore.edit { it.setSaveToGalleryEdit(saveToGallery) } }
    suspend fun setUseGpu(useGpu: Boolean) { dataStore.edit { it.setUseGpuEdit(useGpu) } }
}
