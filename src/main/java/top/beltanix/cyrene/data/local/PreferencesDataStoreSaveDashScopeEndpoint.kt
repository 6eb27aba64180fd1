/*
 * Stores the DashScope endpoint string unchanged and replaces any earlier endpoint.
 */
package top.beltanix.cyrene.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun saveDashScopeEndpoint(preferences: MutablePreferences, endpoint: String) {
    preferences[PreferencesDataStore.KEY_DASHSCOPE_ENDPOINT] = endpoint
}
