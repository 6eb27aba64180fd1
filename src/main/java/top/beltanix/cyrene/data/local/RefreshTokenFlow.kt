/*
 * Wraps a preferences flow so collectors receive only the refresh token, with each collection
 * handing every snapshot to RefreshTokenCollector.
 */
package top.beltanix.cyrene.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RefreshTokenFlow(private val flow: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(RefreshTokenCollector(collector))
    }
}
