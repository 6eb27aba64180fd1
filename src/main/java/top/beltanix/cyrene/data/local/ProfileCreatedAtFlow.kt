/*
 * Turns a preferences flow into a nullable String flow; every collect call runs a fresh upstream
 * collection through ProfileCreatedAtCollector.
 */
package top.beltanix.cyrene.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProfileCreatedAtFlow(private val flow: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(ProfileCreatedAtCollector(collector))
    }
}
