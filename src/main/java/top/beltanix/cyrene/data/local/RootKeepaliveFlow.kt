/*
 * Presents the root keepalive preference as a Boolean flow, routing every upstream snapshot
 * through RootKeepaliveCollector during each collect call.
 */
package top.beltanix.cyrene.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RootKeepaliveFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(RootKeepaliveCollector(collector))
    }
}
