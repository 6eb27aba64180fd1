/*
 * Maps a stream of preferences snapshots to the typing-indicator style by wrapping each collector,
 * so every upstream snapshot emits exactly one style string downstream.
 */
package top.beltanix.cyrene.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TypingIndicatorStyleFlow(
    private val upstream: Flow<Preferences>
) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(TypingIndicatorStyleCollector(collector))
    }
}
