/*
 * Sends the device name from each preference snapshot to the wrapped collector, or null when that
 * key is absent.
 */
package top.beltanix.cyrene.data.local

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class DeviceNameFlowCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesDataStore.KEY_DEVICE_NAME])
    }
}
