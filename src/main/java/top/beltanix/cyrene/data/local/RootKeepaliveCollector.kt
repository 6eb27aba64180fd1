/*
 * Reduces each Preferences snapshot to the root keepalive flag; an unset key yields false, so
 * downstream never sees null.
 */
package top.beltanix.cyrene.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RootKeepaliveCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesDataStore.KEY_ROOT_KEEPALIVE] ?: false)
    }
}
