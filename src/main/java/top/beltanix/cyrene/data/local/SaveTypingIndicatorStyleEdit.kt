/*
 * Writes the chosen typing-indicator style; readers fall back to "bubble" when this key is absent.
 */
package top.beltanix.cyrene.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveTypingIndicatorStyleEdit(private val style: String) {
    suspend operator fun invoke(it: MutablePreferences) {
        it[PreferencesDataStore.KEY_TYPING_INDICATOR_STYLE] = style
    }
}
