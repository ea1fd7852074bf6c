package com.app.aiimglarger.data.local

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Edit block for setUseGpu preference.
 */
internal fun MutablePreferences.setUseGpuEdit(useGpu: Boolean) {
    set(PreferencesManager.KEY_USE_GPU, useGpu)
}
