/*
 * Reads the Dashscope API key entry from each preference snapshot and emits it downstream, or null
 * if the key is missing.
 */
package top.beltanix.cyrene.data.local

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class DashscopeApiKeyFlowCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesDataStore.KEY_DASHSCOPE_API_KEY])
    }
}
