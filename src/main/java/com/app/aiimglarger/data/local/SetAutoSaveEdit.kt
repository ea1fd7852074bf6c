package com.app.aiimglarger.data.local

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Edit block for setAutoSave preference.
 */
internal fun MutablePreferences.setAutoSaveEdit(autoSave: Boolean) {
    set(PreferencesManager.KEY_AUTO_SAVE, autoSave)
}
