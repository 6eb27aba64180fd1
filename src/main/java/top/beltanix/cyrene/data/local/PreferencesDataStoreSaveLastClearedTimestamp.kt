/*
 * Stores the last-cleared timestamp as decimal text under a string key, so 42L is saved as "42"
 * and readers must parse it back to a Long.
 */
package top.beltanix.cyrene.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun saveLastClearedTimestamp(preferences: MutablePreferences, timestamp: Long) {
    preferences[PreferencesDataStore.KEY_LAST_CLEARED_TIMESTAMP] = timestamp.toString()
}
