/*
 * Maps each Preferences snapshot from the wrapped flow to the value stored under
 * KEY_DASHSCOPE_MODEL, emitting one result per upstream snapshot; collecting starts a new
 * collection of the upstream flow.
 */
package top.beltanix.cyrene.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DashscopeModelFlow(private val flow: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(DashscopeModelCollector(collector))
    }
}

class DashscopeModelCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key reads as null, and unchanged values are still re-emitted.
        collector.emit(value[PreferencesDataStore.KEY_DASHSCOPE_MODEL])
    }
}
