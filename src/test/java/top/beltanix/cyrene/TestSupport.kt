package top.beltanix.cyrene

import android.Manifest
import android.app.Application
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.core.content.FileProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import top.beltanix.cyrene.data.local.PreferencesDataStore
import top.beltanix.cyrene.data.repository.ChatRepositoryImpl
import top.beltanix.cyrene.service.WebSocketService
import top.beltanix.cyrene.stubs.BackendStub
import top.beltanix.cyrene.util.RuntimeLog
import java.net.BindException
import kotlin.math.PI
import kotlin.math.sin

/** The backend stand-in, started once per test JVM on the port of the base URL setting. */
object TestBackend {
    val stub: BackendStub by lazy {
        BackendStub().also {
            try {
                it.start(BuildConfig.BASE_URL.toHttpUrl().port)
            } catch (e: Exception) {
                if (e !is BindException && e.cause !is BindException) throw e
            }
        }
    }
}

val app: Application get() = ApplicationProvider.getApplicationContext()

inline fun <reified T : Any> koinGet(): T = GlobalContext.get().get()

fun grantMic() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

/**
 * Runs a suspend call on IO while the main looper keeps running: a DataStore write the app queued
 * from the main thread would otherwise wait on a test thread blocked in runBlocking.
 */
fun <T> onIo(block: suspend () -> T): T {
    var result: Result<T>? = null
    CoroutineScope(Dispatchers.IO).launch { result = runCatching { block() } }
    waitUntil(20_000) { result != null }
    return result!!.getOrThrow()
}

/** Logs in against the stand-in through the app's own repository. */
fun login() = onIo {
    TestBackend.stub
    koinGet<top.beltanix.cyrene.domain.repository.AuthRepository>().login("admin", "cyrene").getOrThrow()
}

/** Waits (running the main looper) until the condition holds. */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}

fun prefs(): PreferencesDataStore = koinGet()

/** Activities a test left open; closed at its end so no composition outlives the test. */
val openScenarios = mutableListOf<ActivityScenario<*>>()

/**
 * Robolectric makes a new Application for every test; Koin must be stopped between them. The
 * test's socket is closed too (after the reconnect a backgrounded app schedules 1.5 s later), so
 * frames pushed by later tests reach only their own app.
 */
fun resetKoin() {
    if (openScenarios.isNotEmpty()) {
        openScenarios.forEach { runCatching { it.close() } }
        openScenarios.clear()
        Thread.sleep(1700)
    }
    runCatching { koinGet<WebSocketService>().disconnect() }
    stopKoin()
    // FileProvider caches its roots by authority, and every Robolectric test has a new cache dir.
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
}

fun launchMain(): ActivityScenario<MainActivity> =
    ActivityScenario.launch(MainActivity::class.java).also { openScenarios += it }

/** The main session the stand-in finds or creates for its user. */
const val MAIN = "session_admin_main"

/** Sockets the app has begun to open in this test, counted from the WebSocketService's log. */
fun socketsOpened() = ShadowLog.getLogsForTag("CyreneWS").count { "Connecting to" in it.msg }

/**
 * Waits until a socket begun after the first [opened] is up at both ends. The stand-in takes a
 * socket into its pushes only after the app already sees it open, so a ping sent over it must
 * arrive first; a frame pushed before that may reach only the socket being replaced.
 */
fun awaitSocket(opened: Int, stub: BackendStub = TestBackend.stub) {
    val ws = koinGet<WebSocketService>()
    waitUntil { socketsOpened() > opened && ws.isConnected.value }
    val pings = { stub.received.count { "\"ping\"" in it } }
    val before = pings()
    ws.sendPing()
    waitUntil { pings() > before }
}

/**
 * Runs [start], which starts the chat (a ChatViewModel, or a switch of its session), and waits
 * until that start is done: its server load of [sid] logged and the socket it opened up at both
 * ends. Before that, a pushed frame may be lost, a history request find no socket, and the start
 * set the session back after a frame changed it. The repository's own first socket is awaited
 * first, so the socket counted is the start's.
 */
fun <T> chatStarted(sid: String = MAIN, start: () -> T): T {
    waitUntil { koinGet<ChatRepositoryImpl>().connectionState.value }
    val since = System.currentTimeMillis()
    val opened = socketsOpened()
    return start().also {
        waitUntil { RuntimeLog.entries.value.any { e -> e.timestamp >= since && e.tag == "loadMessages" && "session=$sid" in e.message } }
        awaitSocket(opened)
    }
}

/** DataStore keeps one instance per process, so a test that needs a fresh install clears it. */
fun clearPrefs() = onIo { prefs().clearAll() }

/** Bytes the microphone has given since [feedTone] was first called. */
@Volatile var toneBytes = 0L

/**
 * Feeds Robolectric's microphone a 440 Hz tone at real-time pace (16 kHz, 16-bit mono), as a
 * device's AudioRecord.read would block; the default source returns zeros without waiting.
 */
fun feedTone() = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
    private var t = 0
    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        Thread.sleep(sizeInBytes * 1000L / 32000)
        for (i in 0 until sizeInBytes / 2) {
            val v = (8000 * sin(2 * PI * 440 * t++ / 16000)).toInt()
            audioData[offsetInBytes + 2 * i] = v.toByte()
            audioData[offsetInBytes + 2 * i + 1] = (v shr 8).toByte()
        }
        toneBytes += sizeInBytes / 2 * 2
        return sizeInBytes / 2 * 2
    }
})
