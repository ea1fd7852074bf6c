package com.app.aiimglarger.data.local

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Edit block for setProStatus preference.
 */
internal fun MutablePreferences.setProStatusEdit(hasPro: Boolean) {
    set(PreferencesManager.KEY_HAS_PRO, hasPro)
}
