/*
 * Forwards the username entry from each preference snapshot downstream, emitting null whenever no
 * username is stored.
 */
package top.beltanix.cyrene.data.local

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class UsernameFlowCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesDataStore.KEY_USERNAME])
    }
}
