/*
 * Forwards the stored refresh token from each Preferences snapshot, emitting null when the key is
 * missing rather than a default.
 */
package top.beltanix.cyrene.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RefreshTokenCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesDataStore.KEY_REFRESH_TOKEN])
    }
}
