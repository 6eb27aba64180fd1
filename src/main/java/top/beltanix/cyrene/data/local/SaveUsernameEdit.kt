/*
 * Writes the given username into a preferences edit, replacing any earlier stored username.
 */
package top.beltanix.cyrene.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveUsernameEdit(private val username: String) {
    suspend operator fun invoke(it: MutablePreferences) {
        it[PreferencesDataStore.KEY_USERNAME] = username
    }
}
