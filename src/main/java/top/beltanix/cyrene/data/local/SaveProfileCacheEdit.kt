/*
 * Writes the cached profile fields into a preferences edit, one key each, so a single call sets
 * all four keys in the same MutablePreferences.
 */
package top.beltanix.cyrene.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveProfileCacheEdit(private val userId: String, private val nickname: String, private val isAdmin: Boolean, private val createdAt: String) {
    suspend operator fun invoke(it: MutablePreferences) {
        it[PreferencesDataStore.KEY_PROFILE_USER_ID] = userId
        it[PreferencesDataStore.KEY_PROFILE_NICKNAME] = nickname
        // Stored as the text "true" or "false", not as a boolean preference.
        it[PreferencesDataStore.KEY_PROFILE_IS_ADMIN] = isAdmin.toString()
        it[PreferencesDataStore.KEY_PROFILE_CREATED_AT] = createdAt
    }
}
