/*
 * Writes the given token under the plain token key, kept apart from the refresh token.
 */
package top.beltanix.cyrene.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveTokenEdit(private val token: String) {
    suspend operator fun invoke(it: MutablePreferences) {
        it[PreferencesDataStore.KEY_TOKEN] = token
    }
}
