/*
 * Emits the stored theme color for each Preferences snapshot, substituting "pink" whenever no
 * value has been saved yet.
 */
package top.beltanix.cyrene.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ThemeColorCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PreferencesDataStore.KEY_THEME_COLOR] ?: "pink")
    }
}
