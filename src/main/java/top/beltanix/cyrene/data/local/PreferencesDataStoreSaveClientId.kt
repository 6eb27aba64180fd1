/*
 * Stores the client id exactly as given and replaces any earlier id.
 */
package top.beltanix.cyrene.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun saveClientId(preferences: MutablePreferences, id: String) {
    preferences[PreferencesDataStore.KEY_CLIENT_ID] = id
}
