/*
 * Writes the given refresh token into a preferences edit, replacing any earlier stored value.
 */
package top.beltanix.cyrene.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveRefreshTokenEdit(private val token: String) {
    suspend operator fun invoke(it: MutablePreferences) {
        it[PreferencesDataStore.KEY_REFRESH_TOKEN] = token
    }
}
