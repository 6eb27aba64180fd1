/*
 * Removes the four cached profile keys and leaves other keys, such as the base URL, in place.
 */
package top.beltanix.cyrene.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun clearProfileCache(preferences: MutablePreferences) {
    // Removing a key that is not present does nothing.
    preferences.remove(PreferencesDataStore.KEY_PROFILE_USER_ID)
    preferences.remove(PreferencesDataStore.KEY_PROFILE_NICKNAME)
    preferences.remove(PreferencesDataStore.KEY_PROFILE_IS_ADMIN)
    preferences.remove(PreferencesDataStore.KEY_PROFILE_CREATED_AT)
}
