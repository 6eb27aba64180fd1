/*
 * Streams the stored device name, mapping each preference snapshot to one nullable value,
 * unchanged repeats included.
 */
package top.beltanix.cyrene.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class DeviceNameFlow(
    private val flow: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(DeviceNameFlowCollector(collector))
    }
}
