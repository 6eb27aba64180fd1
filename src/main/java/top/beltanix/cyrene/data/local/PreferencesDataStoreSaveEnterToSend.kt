/*
 * Stores the enter-to-send toggle under its Boolean key and replaces any earlier value.
 */
package top.beltanix.cyrene.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun saveEnterToSend(preferences: MutablePreferences, enabled: Boolean) {
    preferences[PreferencesDataStore.KEY_ENTER_TO_SEND] = enabled
}
