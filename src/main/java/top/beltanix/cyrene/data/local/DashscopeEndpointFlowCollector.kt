/*
 * Emits the Dashscope endpoint entry of each incoming preference snapshot to the wrapped
 * collector, or null when none is stored.
 */
package top.beltanix.cyrene.data.local

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class DashscopeEndpointFlowCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesDataStore.KEY_DASHSCOPE_ENDPOINT])
    }
}
