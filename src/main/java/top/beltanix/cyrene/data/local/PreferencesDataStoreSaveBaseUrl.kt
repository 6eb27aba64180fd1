/*
 * Stores the base URL string exactly as given and overwrites any earlier value.
 */
package top.beltanix.cyrene.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun saveBaseUrl(preferences: MutablePreferences, url: String) {
    preferences[PreferencesDataStore.KEY_BASE_URL] = url
}
