package com.app.aiimglarger.data.local

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Edit block for setFirstLaunchComplete preference.
 */
internal fun MutablePreferences.setFirstLaunchCompleteEdit() {
    set(PreferencesManager.KEY_IS_FIRST_LAUNCH, false)
}
