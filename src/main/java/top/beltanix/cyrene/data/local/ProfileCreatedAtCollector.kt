/*
 * Forwards the profile created-at value from each Preferences snapshot, passing null downstream
 * when that key has not been stored.
 */
package top.beltanix.cyrene.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ProfileCreatedAtCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesDataStore.KEY_PROFILE_CREATED_AT])
    }
}
