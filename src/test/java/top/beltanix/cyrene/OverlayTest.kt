/*
 * Drives the voice-interaction session window and its OverlayViewModel against a BackendStub of
 * its own, which starts once on a free port and serves every test in the class. fresh() points the
 * stored address and the DynamicUrlInterceptor at that stub, logs in, grants the microphone and
 * waits for the chat socket. show() then builds CyreneSessionService the way the system does,
 * shows a session, raises its lifecycle to RESUMED and takes the view model out by reflection.
 * Every state the view model emits is collected into states, so tests can assert the sequence as
 * well as the current value. Speech output is read from ShadowTextToSpeech, and main-looper time
 * is advanced by hand to reach the timeouts.
 */
package top.beltanix.cyrene

import android.Manifest
import android.speech.tts.TextToSpeech
import android.view.accessibility.AccessibilityNodeInfo
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import org.robolectric.shadows.ShadowTextToSpeech
import top.beltanix.cyrene.data.remote.DynamicUrlInterceptor
import top.beltanix.cyrene.data.repository.ChatRepositoryImpl
import top.beltanix.cyrene.domain.repository.AuthRepository
import top.beltanix.cyrene.service.CyreneAccessibilityService
import top.beltanix.cyrene.service.CyreneSessionService
import top.beltanix.cyrene.service.CyreneVoiceInteractionSession
import top.beltanix.cyrene.service.WebSocketService
import top.beltanix.cyrene.stubs.BackendStub
import top.beltanix.cyrene.util.RecordState
import top.beltanix.cyrene.viewmodel.OverlayState
import top.beltanix.cyrene.viewmodel.OverlayState.IDLE
import top.beltanix.cyrene.viewmodel.OverlayState.LISTENING
import top.beltanix.cyrene.viewmodel.OverlayState.PROCESSING
import top.beltanix.cyrene.viewmodel.OverlayState.SPEAKING
import top.beltanix.cyrene.viewmodel.OverlayState.WAITING
import top.beltanix.cyrene.viewmodel.OverlayViewModel

/**
 * The session window's composition never idles under native graphics here, so this class runs in
 * the legacy graphics sandbox, with a backend stand-in of its own on a free port.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class OverlayTest {
    companion object {
        /**
         * Lazy in the companion, so the stub starts on first use and stays up for all tests; port
         * 0 lets the system choose, and the chosen port is read back as stub.port.
         */
        private val ownStub: BackendStub by lazy { BackendStub().apply { start(0) } }
    }

    @get:Rule val rule = createEmptyComposeRule()

    @After fun tearDown() = resetKoin()

    private val stub: BackendStub get() = ownStub
    /**
     * JUnit makes a new instance per test, so this list starts empty each time; the collector
     * launched in show() fills it.
     */
    private val states = mutableListOf<OverlayState>()
    private lateinit var vm: OverlayViewModel

    private fun fresh() {
        clearPrefs()
        val url = "http://127.0.0.1:${stub.port}"
        // Both the stored address and the live interceptor are set, so saved settings and current
        // requests reach this class's stub.
        onIo { prefs().saveBaseUrl(url) }
        koinGet<DynamicUrlInterceptor>().setBaseUrl(url)
        // getOrThrow makes a failed login fail the test here and not later.
        onIo { koinGet<AuthRepository>().login(stub.user, stub.password).getOrThrow() }
        grantMic()
        feedTone()
        waitUntil { koinGet<ChatRepositoryImpl>().connectionState.value }
        awaitSocket(0, stub)
    }
    private fun tts() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    /**
     * Passes wall-clock time through waitUntil so pending work can run meanwhile, 300 ms by
     * default.
     */
    private fun settle(ms: Long = 300) {
        val end = System.currentTimeMillis() + ms
        waitUntil { System.currentTimeMillis() > end }
    }
    /**
     * The text is put into the JSON unescaped, so it must contain no quotes or backslashes.
     */
    private fun reply(id: String, text: String) = stub.push("""{"type":"response","message_id":"$id","content":"$text"}""")

    private fun show(setup: () -> Unit = {}): CyreneVoiceInteractionSession {
        fresh()
        setup()
        // As the system starts it.
        val session = Robolectric.buildService(CyreneSessionService::class.java).create().get().onNewSession(null)
        shadowOf(session).create()
        session.show(null, 0)
        // Compose tests see RESUMED roots only; the session stops at STARTED.
        (session.lifecycle as LifecycleRegistry).currentState = Lifecycle.State.RESUMED
        rule.waitForIdle()
        // overlayViewModel is a private field, read by reflection; renaming it breaks these tests
        // at run time.
        vm = session.javaClass.getDeclaredField("overlayViewModel").apply { isAccessible = true }.get(session) as OverlayViewModel
        // Collection starts with the current value, so states begins with the state at the time of
        // showing.
        CoroutineScope(Dispatchers.Main).launch { vm.state.collect { states += it } }
        return session
    }

    @Test fun typedQuestionIsAnsweredAndSpoken() {
        show()
        rule.onNodeWithText("等待中").assertIsDisplayed()
        // The engine's init callback is fired here with SUCCESS.
        tts().onInitListener.onInit(TextToSpeech.SUCCESS)
        // Robolectric's engine ends utterances at once; unhooked, it keeps speaking.
        val done = tts().utteranceProgressListener
        ShadowTextToSpeech.getLastTextToSpeechInstance().setOnUtteranceProgressListener(null)
        rule.onNode(hasSetTextAction()).performTextInput("你好")
        rule.onNodeWithContentDescription("发送").performClick()
        // The backend's answer counts the characters of the question: "你好" gives 2.
        val answer = "收到「你好」，共 2 字"
        waitUntil { tts().lastSpokenText == answer }
        settle()
        rule.onNodeWithText(answer).assertIsDisplayed()
        assertEquals(1, vm.messages.value.count { it.role == "assistant" })  // the chunks fold into one
        // Not quiet while speaking: quiet starts when the utterance is done.
        idleMainLooper(10, SECONDS)
        // After 10 s of looper time the states are exactly WAITING, PROCESSING, SPEAKING: no quiet
        // timeout fired while the utterance was still open.
        assertEquals(listOf(WAITING, PROCESSING, SPEAKING), states)
        // The listener saved above ends the utterance by hand.
        done.onDone("u")
        idleMainLooper()
        // After the utterance, the state goes back to WAITING, and 10 s of quiet then moves it to
        // IDLE.
        assertEquals(WAITING, vm.state.value)
        idleMainLooper(10, SECONDS)
        assertEquals(IDLE, vm.state.value)
    }

    @Test fun recordedQuestionIsSentAsVoice() {
        show()
        // The stub and its received list outlive each test, so only frames after this count are
        // searched.
        val before = stub.received.size
        rule.onNodeWithContentDescription("录音").performClick()
        settle(1000)
        rule.onNodeWithText("发送语音").performClick()
        // The state turns to PROCESSING at once on send, before the stub receives the voice_input
        // frame.
        assertEquals(PROCESSING, vm.state.value)
        waitUntil { stub.received.drop(before).any { "voice_input" in it } }
    }

    @Test fun screenTextIsSentOnShow() {
        // Taken before show(), since the screen text may be sent during show itself.
        val before = stub.received.size
        show {
            // The setting is switched on and the accessibility service gets a root node with text
            // "Fri: meeting"; onServiceConnected is then invoked by reflection, as on binding.
            runBlocking { prefs().saveAutoScreenContext(true) }
            val a11y = Robolectric.buildService(CyreneAccessibilityService::class.java).create().get()
            shadowOf(a11y).setRootInActiveWindow(AccessibilityNodeInfo().apply { text = "Fri: meeting" })
            CyreneAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(a11y)
        }
        // The text must arrive inside a "message" frame.
        waitUntil { stub.received.drop(before).any { "\"message\"" in it && "Fri: meeting" in it } }
    }

    @Test fun openAppStartsMainActivity() {
        show()
        rule.onNodeWithContentDescription("打开应用").performClick()
        // The started activity is read from the application's shadow.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test fun hidingEndsRecordingAndSpeech() {
        val session = show()
        rule.onNodeWithContentDescription("录音").performClick()
        // One hide must reset all three: the recorder goes to IDLE, speech stops and the state
        // becomes IDLE.
        session.hide()
        assertEquals(RecordState.IDLE, vm.voiceRecordState.value)
        assertTrue(tts().isStopped)
        assertEquals(IDLE, vm.state.value)
        // The system may show the same session again: its overlay is still there and works.
        session.show(null, 0)
        (session.lifecycle as LifecycleRegistry).currentState = Lifecycle.State.RESUMED
        // "空闲" is the label shown for IDLE after showing again.
        rule.onNodeWithText("空闲").assertIsDisplayed()
        rule.onNodeWithContentDescription("录音").performClick()
        assertEquals(LISTENING, vm.state.value)
        session.hide()
    }

    @Test fun stateRules() {
        fresh()
        // The view model comes straight from Koin, without a session window, so only its state
        // rules are exercised.
        vm = koinGet()
        tts().onInitListener.onInit(TextToSpeech.SUCCESS)
        // Pushes each frame, then waits until isAssistantStreaming matches it (true only after
        // stream_start) and gives the view model time to react.
        fun stream(vararg types: String) = types.forEach { t ->
            stub.push("""{"type":"$t","message_id":"s"}""")
            waitUntil { koinGet<ChatRepositoryImpl>().isAssistantStreaming.value == (t == "stream_start") }
            settle()
        }
        stream("stream_start")
        assertEquals(SPEAKING, vm.state.value)
        stream("stream_end")
        assertEquals(WAITING, vm.state.value)
        // A reply is spoken once, however often its id comes.
        reply("once", "a")
        reply("once", "a")
        waitUntil { tts().lastSpokenText == "a" }
        settle()
        assertEquals(listOf("a"), tts().spokenTextList)
        // Streaming end leaves a recording alone; only a locked one is cancelled.
        vm.startRecord()
        stream("stream_start", "stream_end")
        // The recording keeps the state at LISTENING through a whole stream.
        assertEquals(LISTENING, vm.state.value)
        vm.cancelCurrentAction()
        assertEquals(RecordState.RECORDING, vm.voiceRecordState.value)
        vm.lockRecord()
        vm.cancelCurrentAction()
        assertEquals(RecordState.IDLE, vm.voiceRecordState.value)
        assertEquals(WAITING, vm.state.value)
        // A take that recorded nothing (no microphone) goes back to waiting.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        vm.startRecord()
        vm.finishRecord()
        assertEquals(WAITING, vm.state.value)
        idleMainLooper(10, SECONDS)
        assertEquals(IDLE, vm.state.value)
        // A reply that comes while IDLE is added to the messages but not spoken, so the spoken
        // list still holds only "a".
        reply("late", "b")
        waitUntil { vm.messages.value.any { it.id == "late" } }
        assertEquals(1, tts().spokenTextList.size)
        // Without a reply, processing gives up after 15 s.
        koinGet<WebSocketService>().disconnect()
        vm.onInputChanged("c")
        vm.sendText()
        // After 14 s of looper time the state is still PROCESSING; one more second reaches the 15
        // s limit.
        idleMainLooper(14, SECONDS)
        assertEquals(PROCESSING, vm.state.value)
        idleMainLooper(1, SECONDS)
        assertEquals(WAITING, vm.state.value)
        // A reply that starts streaming while processing is spoken from its start.
        vm.onInputChanged("d")
        vm.sendText()
        // Both questions have gone to the closed socket, so no answer comes to them.
        waitUntil { vm.messages.value.map { it.content }.containsAll(listOf("c", "d")) }
        // The socket count before reconnecting goes to awaitSocket, as 0 does in fresh().
        val opened = socketsOpened()
        koinGet<WebSocketService>().forceReconnect()
        awaitSocket(opened, stub)
        stream("stream_start")
        // With "d" still processing, stream_start goes straight to SPEAKING.
        assertEquals(SPEAKING, vm.state.value)
    }
}
