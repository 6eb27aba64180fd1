package top.beltanix.cyrene.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class TypingIndicatorStyleCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // Falls back to the "bubble" style when none is stored
        val style = value[PreferencesDataStore.KEY_TYPING_INDICATOR_STYLE] ?: "bubble"
        // Emits once for every preferences snapshot, even when the style has not changed.
        downstream.emit(style)
    }
}
