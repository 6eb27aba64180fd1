/*
 * Writes the keep-alive flag as a boolean preference, unlike the profile's admin flag, which is
 * stored as text.
 */
package top.beltanix.cyrene.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveRootKeepAliveEdit(private val enabled: Boolean) {
    suspend operator fun invoke(it: MutablePreferences) {
        it[PreferencesDataStore.KEY_ROOT_KEEPALIVE] = enabled
    }
}
