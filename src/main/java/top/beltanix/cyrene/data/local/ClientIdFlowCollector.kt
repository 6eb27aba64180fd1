/*
 * Forwards each preference snapshot downstream as its client id entry, or null when that key is
 * not set.
 */
package top.beltanix.cyrene.data.local

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class ClientIdFlowCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesDataStore.KEY_CLIENT_ID])
    }
}
