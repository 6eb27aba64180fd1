/*
 * Checks that WebSocketService creates a client id starting with "cl_", stores it in preferences
 * and reuses it from there in a new service instance. It also checks that the backend sees that id
 * both on connect and as "client_id" inside a sent message.
 */
package top.beltanix.cyrene

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.beltanix.cyrene.service.WebSocketService

/** The client identity kept in preferences, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class LocalDataTest {
    init { TestBackend.stub }

    @After fun tearDown() = resetKoin()

    @Test fun clientIdIsGeneratedOnceAndSentOnEveryConnect(): Unit = runBlocking {
        // Preferences are cleared so that this test generates the id itself.
        clearPrefs()
        login()
        val first = koinGet<WebSocketService>()
        first.connect(null)
        val id = first.clientId
        assertTrue(id.startsWith("cl_"))
        assertEquals(id, prefs().getClientId().first())
        waitUntil { TestBackend.stub.clients.any { it.clientId == id } }
        first.disconnect()
        // A later connect (here a fresh service, as after a restart) reuses the stored id.
        val again = WebSocketService(prefs())
        again.connect(null)
        assertEquals(id, again.clientId)
        waitUntil { again.isConnected.value }
        again.sendMessage("client id check", "cid_session")
        // Matching the serialized text checks the field name "client_id" as well as the value.
        waitUntil { TestBackend.stub.received.any { "client id check" in it && "\"client_id\":\"$id\"" in it } }
        again.disconnect()
    }
}
