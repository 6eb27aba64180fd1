/*
 * Projects each upstream Preferences snapshot onto its KEY_PROFILE_NICKNAME entry. Collecting
 * wraps the downstream collector and subscribes upstream, so each snapshot produces one emission.
 */
package top.beltanix.cyrene.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProfileNicknameFlow(private val flow: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(ProfileNicknameCollector(collector))
    }
}

class ProfileNicknameCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent nickname is emitted as null, not skipped or defaulted.
        collector.emit(value[PreferencesDataStore.KEY_PROFILE_NICKNAME])
    }
}
