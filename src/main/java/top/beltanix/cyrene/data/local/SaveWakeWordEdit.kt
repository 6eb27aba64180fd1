/*
 * Writes the given wake word into a preferences edit, replacing any earlier stored word.
 */
package top.beltanix.cyrene.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveWakeWordEdit(private val word: String) {
    suspend operator fun invoke(it: MutablePreferences) {
        it[PreferencesDataStore.KEY_WAKE_WORD] = word
    }
}
