/*
 * Stores the chosen DashScope model name and replaces any earlier model choice.
 */
package top.beltanix.cyrene.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun saveDashScopeModel(preferences: MutablePreferences, model: String) {
    preferences[PreferencesDataStore.KEY_DASHSCOPE_MODEL] = model
}
