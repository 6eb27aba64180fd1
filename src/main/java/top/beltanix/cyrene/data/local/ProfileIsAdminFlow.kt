/*
 * Reads KEY_PROFILE_IS_ADMIN from each Preferences snapshot the wrapped flow produces and forwards
 * it as a nullable String. A collector wrapper does the mapping during upstream collection.
 */
package top.beltanix.cyrene.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProfileIsAdminFlow(private val flow: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(ProfileIsAdminCollector(collector))
    }
}

class ProfileIsAdminCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Yields null until the key has been written; duplicate values are not filtered.
        collector.emit(value[PreferencesDataStore.KEY_PROFILE_IS_ADMIN])
    }
}
