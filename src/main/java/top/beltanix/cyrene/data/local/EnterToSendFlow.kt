/*
 * Turns each Preferences snapshot into the stored KEY_ENTER_TO_SEND flag. Each collect call wraps
 * the caller's collector and passes it upstream, so upstream emissions arrive one for one.
 */
package top.beltanix.cyrene.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EnterToSendFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(EnterToSendCollector(collector))
    }
}

class EnterToSendCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key becomes false, so subscribers never see null.
        collector.emit(value[PreferencesDataStore.KEY_ENTER_TO_SEND] ?: false)
    }
}
