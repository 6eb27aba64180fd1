/*
 * Passes on the current session id read from each incoming preference snapshot, sending null when
 * no session id is stored.
 */
package top.beltanix.cyrene.data.local

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class CurrentSessionIdFlowCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesDataStore.KEY_CURRENT_SESSION_ID])
    }
}
