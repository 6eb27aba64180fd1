/*
 * Writes the given theme color string into a preferences edit, overwriting any stored color.
 */
package top.beltanix.cyrene.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveThemeColorEdit(private val color: String) {
    suspend operator fun invoke(it: MutablePreferences) {
        it[PreferencesDataStore.KEY_THEME_COLOR] = color
    }
}
