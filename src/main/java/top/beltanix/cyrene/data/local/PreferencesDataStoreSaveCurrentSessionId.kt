/*
 * Records the current session id and overwrites whichever session id was stored before.
 */
package top.beltanix.cyrene.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun saveCurrentSessionId(preferences: MutablePreferences, id: String) {
    preferences[PreferencesDataStore.KEY_CURRENT_SESSION_ID] = id
}
