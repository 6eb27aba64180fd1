/*
 * Turns each upstream preference snapshot into the stored username, wrapping the caller's
 * collector and collecting the upstream once per collection.
 */
package top.beltanix.cyrene.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class UsernameFlow(
    private val flow: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(UsernameFlowCollector(collector))
    }
}
