/*
 * Exposes the stored Dashscope API key as a nullable stream, one value per upstream preference
 * snapshot, unchanged repeats included.
 */
package top.beltanix.cyrene.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class DashscopeApiKeyFlow(
    private val flow: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(DashscopeApiKeyFlowCollector(collector))
    }
}
