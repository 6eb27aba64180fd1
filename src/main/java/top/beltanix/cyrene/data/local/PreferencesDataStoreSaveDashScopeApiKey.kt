/*
 * Stores the DashScope API key unchanged and replaces any previously saved key.
 */
package top.beltanix.cyrene.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun saveDashScopeApiKey(preferences: MutablePreferences, key: String) {
    preferences[PreferencesDataStore.KEY_DASHSCOPE_API_KEY] = key
}
