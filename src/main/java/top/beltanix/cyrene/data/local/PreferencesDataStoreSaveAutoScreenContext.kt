/*
 * Stores the auto screen context toggle under its Boolean key and replaces any earlier value.
 */
package top.beltanix.cyrene.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun saveAutoScreenContext(preferences: MutablePreferences, enabled: Boolean) {
    preferences[PreferencesDataStore.KEY_AUTO_SCREEN_CONTEXT] = enabled
}
