/*
 * Stores the device name exactly as given and replaces any earlier name.
 */
package top.beltanix.cyrene.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun saveDeviceName(preferences: MutablePreferences, name: String) {
    preferences[PreferencesDataStore.KEY_DEVICE_NAME] = name
}
