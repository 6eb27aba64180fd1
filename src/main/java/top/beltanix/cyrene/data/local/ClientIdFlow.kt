/*
 * Turns a stream of preference snapshots into a stream of the stored client id, emitting once per
 * snapshot, unchanged repeats included.
 */
package top.beltanix.cyrene.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class ClientIdFlow(
    private val flow: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(ClientIdFlowCollector(collector))
    }
}
