/*
 * Exposes the KEY_LAST_CLEARED_TIMESTAMP entry of each upstream Preferences snapshot as a nullable
 * String. Collection is delegated upstream through a collector that maps every snapshot it
 * receives.
 */
package top.beltanix.cyrene.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastClearedTimestampFlow(private val flow: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(LastClearedTimestampCollector(collector))
    }
}

class LastClearedTimestampCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Null when absent; repeats pass through even when the stored string has not changed.
        collector.emit(value[PreferencesDataStore.KEY_LAST_CLEARED_TIMESTAMP])
    }
}
