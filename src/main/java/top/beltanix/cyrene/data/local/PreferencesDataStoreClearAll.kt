/*
 * Removes every key from the given preferences, not only the profile entries.
 */
package top.beltanix.cyrene.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun clearAll(preferences: MutablePreferences) {
    preferences.clear()
}
