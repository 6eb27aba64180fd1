package top.beltanix.cyrene

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import androidx.lifecycle.Lifecycle.State.CREATED
import androidx.lifecycle.Lifecycle.State.RESUMED
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import top.beltanix.cyrene.data.repository.ChatRepositoryImpl
import top.beltanix.cyrene.service.KeepAliveReceiver
import top.beltanix.cyrene.service.WebSocketKeepAliveService
import top.beltanix.cyrene.service.WebSocketService

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    @After fun tearDown() = resetKoin()

    private val stub get() = TestBackend.stub
    private val sid = "bg_${System.nanoTime()}"
    private val notes get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    private val service = WebSocketKeepAliveService::class.java.name
    private val repo get() = koinGet<ChatRepositoryImpl>()
    private fun connected() = repo.connectionState.value
    private fun push(type: String, id: String, text: String = "") =
        stub.push("""{"type":"$type","message_id":"$id","session_id":"$sid","content":"$text"}""")

    private fun <T> record(flow: Flow<T>) = CopyOnWriteArrayList<T>().also { l ->
        CoroutineScope(Dispatchers.IO).launch { flow.collect { l += it } }
    }

    @Test fun backgroundKeepsConnectionAndNotifiesReply() {
        clearPrefs()
        login()
        val scenario = chatStarted { launchMain() }
        val states = record(repo.connectionState)
        val opened = socketsOpened()
        scenario.moveToState(CREATED)
        assertEquals(service, shadowOf(app).nextStartedService.component?.className)
        assertEquals(1, alarms.size)
        waitUntil { states == listOf(true, false, true) }
        awaitSocket(opened)
        push("response", "r", "reply")
        waitUntil { notes.isNotEmpty() }
        assertEquals("reply", notes.single().extras.getString("android.text"))
        val sent = stub.received.size
        scenario.moveToState(RESUMED)
        assertTrue(notes.isEmpty() && alarms.isEmpty())
        assertEquals(service, shadowOf(app).nextStoppedService.component?.className)
        waitUntil { stub.received.drop(sent).any { "\"history\"" in it && sid in it } }
    }

    @Test fun notificationRules() {
        clearPrefs()
        login()
        val seen = record(repo.observeMessages())
        fun handled(id: String, streaming: Boolean = false, times: Int = 1) {
            waitUntil { seen.count { it.id == id && it.isStreaming == streaming } == times }
            Thread.sleep(300)
        }
        awaitSocket(0) // the repository's own
        push("response", "never", "a")
        handled("never")
        assertTrue(notes.isEmpty())
        val scenario = chatStarted { launchMain() }
        push("response", "fg", "b")
        handled("fg")
        assertTrue(notes.isEmpty())
        val opened = socketsOpened()
        scenario.moveToState(CREATED) // reconnects 1.5 s later
        awaitSocket(opened)
        push("stream_start", "s")
        push("stream_chunk", "s", "c")
        push("stream_chunk", "s", "d")
        handled("s", streaming = true, times = 2)
        assertTrue(notes.isEmpty())
        push("stream_end", "s")
        push("response", "twice", "e")
        push("response", "twice", "e")
        handled("twice", times = 2)
        assertEquals(listOf("cd", "e"), notes.mapNotNull { it.extras.getString("android.text") }.sorted())
    }

    @Test fun bootRestoresConnectionOnlyWithToken() {
        val clientId = { runBlocking { prefs().getClientId().first() } } // saved on the first connect
        clearPrefs()
        KeepAliveReceiver.cancel(app)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        Thread.sleep(6000)
        assertNull(shadowOf(app).nextStartedService ?: clientId())
        assertTrue(alarms.isEmpty())
        login()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitUntil { shadowOf(app).peekNextStartedService() != null }
        assertEquals(service, shadowOf(app).nextStartedService.component?.className)
        waitUntil { alarms.size == 1 && stub.clients.any { it.clientId == clientId() } }
    }

    @Test fun alarmReconnectsDroppedSocket() {
        clearPrefs()
        login()
        waitUntil { connected() }
        koinGet<WebSocketService>().disconnect()
        Thread.sleep(1500)
        assertFalse(connected())
        shadowOf(app.getSystemService(AlarmManager::class.java)).fireAlarm(alarms.single())
        waitUntil { connected() && alarms.size == 1 }
    }

    @Test fun heartbeatCountsSilenceFromTheSocketsOpening() {
        clearPrefs()
        login()
        // The last message came 40 s ago, on an earlier socket.
        val ws = WebSocketService(prefs())
        WebSocketService::class.java.getDeclaredField("lastMessageReceived").apply { isAccessible = true }.setLong(ws, System.currentTimeMillis() - 40_000)
        onIo { ws.connect(sid) }
        waitUntil { ws.isConnected.value }
        val pings = { stub.received.count { "\"ping\"" in it && sid in it } }
        // The first heartbeat, 15 s on, finds a socket silent for only 15 s.
        waitUntil(20_000) { pings() > 0 }
        Thread.sleep(300)
        assertTrue(ShadowLog.getLogsForTag("CyreneWS").none { "forcing reconnect" in it.msg })
        ws.disconnect()
    }

    @Test fun serverClosingTheSocketIsAnsweredAndReconnected() {
        clearPrefs()
        login()
        waitUntil { connected() }
        awaitSocket(0) // closeSockets reaches only sockets the stand-in has taken in
        val states = record(repo.connectionState)
        waitUntil { states.isNotEmpty() }
        stub.closeSockets()
        // Without the answer to its close, only a failed ping brings the socket back, after 25 s or more.
        waitUntil(5_000) { states == listOf(true, false, true) }
    }
}
