/*
 * Each collection wraps the caller's collector and collects the upstream preferences anew, mapping
 * every snapshot to the current session id.
 */
package top.beltanix.cyrene.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class CurrentSessionIdFlow(
    private val flow: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(CurrentSessionIdFlowCollector(collector))
    }
}
