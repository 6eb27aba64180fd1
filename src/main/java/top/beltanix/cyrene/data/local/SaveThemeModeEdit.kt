/*
 * Writes the given theme mode string into a preferences edit under the theme key.
 */
package top.beltanix.cyrene.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveThemeModeEdit(private val mode: String) {
    suspend operator fun invoke(it: MutablePreferences) {
        it[PreferencesDataStore.KEY_THEME] = mode
    }
}
