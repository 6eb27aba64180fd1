package top.beltanix.cyrene

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import androidx.lifecycle.Lifecycle.State.*
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import top.beltanix.cyrene.data.repository.ChatRepositoryImpl
import top.beltanix.cyrene.service.*
import java.util.UUID

/** Background connection and reply notifications, through the app's lifecycle callbacks and receivers. */
@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    init { TestBackend.stub }

    @After fun tearDown() = resetKoin()

    private val sid = "bg_" + UUID.randomUUID()
    private val notes get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private val alarmManager get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val service = WebSocketKeepAliveService::class.java.name
    private val repo get() = koinGet<ChatRepositoryImpl>()
    private fun push(type: String, id: String, text: String = "") =
        TestBackend.stub.push("""{"type":"$type","message_id":"$id","session_id":"$sid","content":"$text"}""")

    /** Collects what a flow of the repository emits, from now on. */
    private fun <T> record(flow: Flow<T>) = mutableListOf<T>().also { l ->
        CoroutineScope(Dispatchers.IO).launch { flow.collect { synchronized(l) { l += it } } }
    }
    private fun <T> has(l: List<T>, check: (List<T>) -> Boolean) = synchronized(l) { check(l) }

    @Test fun backgroundKeepsConnectionAndNotifiesReply() {
        clearPrefs(); login()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        waitUntil { repo.connectionState.value }
        val states = record(repo.connectionState)
        scenario.moveToState(CREATED)
        assertEquals(service, shadowOf(app).nextStartedService.component?.className)
        assertEquals(1, alarmManager.scheduledAlarms.size)
        waitUntil { has(states) { it == listOf(true, false, true) } }
        push("response", "r", "后台回复")
        waitUntil { notes.isNotEmpty() }
        assertEquals("后台回复", notes.single().extras.getString("android.text"))

        val sent = TestBackend.stub.received.size
        scenario.moveToState(RESUMED)
        assertTrue(notes.isEmpty() && alarmManager.scheduledAlarms.isEmpty())
        assertEquals(service, shadowOf(app).nextStoppedService.component?.className)
        waitUntil { TestBackend.stub.received.drop(sent).any { "\"history\"" in it && sid in it } }
    }

    @Test fun notificationRules() {
        clearPrefs(); login()
        val seen = record(repo.observeMessages())
        fun handled(id: String, streaming: Boolean = false, times: Int = 1) {
            waitUntil { has(seen) { l -> l.count { it.id == id && it.isStreaming == streaming } == times } }
            Thread.sleep(300)
        }
        waitUntil { repo.connectionState.value }
        push("response", "never", "从未在前台")
        handled("never")
        assertTrue(notes.isEmpty())
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        push("response", "fg", "在前台")
        handled("fg")
        assertTrue(notes.isEmpty())
        scenario.moveToState(CREATED)
        Thread.sleep(2000)
        waitUntil { repo.connectionState.value }
        push("stream_start", "s"); push("stream_chunk", "s", "流式"); push("stream_chunk", "s", "回复")
        handled("s", streaming = true, times = 2)
        assertTrue(notes.isEmpty())
        push("stream_end", "s")
        push("response", "twice", "同一条"); push("response", "twice", "同一条")
        handled("twice", times = 2)
        assertEquals(listOf("同一条", "流式回复"), notes.mapNotNull { it.extras.getString("android.text") }.sorted())
    }

    @Test fun bootRestoresConnectionOnlyWithToken() {
        val clientId = { runBlocking { prefs().getClientId().first() } }  // saved on the first connect
        clearPrefs()
        KeepAliveReceiver.cancel(app)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        Thread.sleep(6000)
        assertNull(shadowOf(app).nextStartedService ?: clientId())
        assertTrue(alarmManager.scheduledAlarms.isEmpty())
        login()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitUntil { shadowOf(app).peekNextStartedService() != null }
        assertEquals(service, shadowOf(app).nextStartedService.component?.className)
        waitUntil { alarmManager.scheduledAlarms.size == 1 && TestBackend.stub.clients.any { it.clientId == clientId() } }
    }

    @Test fun alarmReconnectsDroppedSocket() {
        clearPrefs(); login()
        waitUntil { repo.connectionState.value }
        koinGet<WebSocketService>().disconnect()
        Thread.sleep(1500)
        assertFalse(repo.connectionState.value)
        alarmManager.fireAlarm(alarmManager.scheduledAlarms.single())
        waitUntil { repo.connectionState.value && alarmManager.scheduledAlarms.size == 1 }
    }
}
