/*
 * Exposes the auto screen context setting as a Boolean flow; each collect call starts a fresh
 * collection of the wrapped flow through AutoScreenContextCollector.
 */
package top.beltanix.cyrene.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AutoScreenContextFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(AutoScreenContextCollector(collector))
    }
}
