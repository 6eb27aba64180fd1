/*
 * Maps each Preferences snapshot to the auto screen context flag, emitting false downstream when
 * the key is absent.
 */
package top.beltanix.cyrene.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AutoScreenContextCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesDataStore.KEY_AUTO_SCREEN_CONTEXT] ?: false)
    }
}
