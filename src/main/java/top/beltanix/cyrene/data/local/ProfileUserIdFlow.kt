/*
 * Maps each upstream Preferences snapshot to the KEY_PROFILE_USER_ID value and emits it
 * downstream. The flow starts collecting upstream on each collect call through a mapping
 * collector.
 */
package top.beltanix.cyrene.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProfileUserIdFlow(private val flow: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(ProfileUserIdCollector(collector))
    }
}

class ProfileUserIdCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Null whenever the key is missing; identical values are re-emitted.
        collector.emit(value[PreferencesDataStore.KEY_PROFILE_USER_ID])
    }
}
