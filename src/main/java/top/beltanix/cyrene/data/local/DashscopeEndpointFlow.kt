/*
 * Maps every upstream preference snapshot to the stored Dashscope endpoint, starting a fresh
 * upstream collection for each downstream collector.
 */
package top.beltanix.cyrene.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class DashscopeEndpointFlow(
    private val flow: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(DashscopeEndpointFlowCollector(collector))
    }
}
