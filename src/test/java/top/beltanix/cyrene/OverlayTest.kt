package top.beltanix.cyrene

import android.speech.tts.TextToSpeech
import android.view.accessibility.AccessibilityNodeInfo
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import kotlinx.coroutines.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import org.robolectric.shadows.ShadowTextToSpeech
import top.beltanix.cyrene.data.repository.ChatRepositoryImpl
import top.beltanix.cyrene.service.*
import top.beltanix.cyrene.util.RecordState
import top.beltanix.cyrene.viewmodel.OverlayState
import top.beltanix.cyrene.viewmodel.OverlayState.*
import top.beltanix.cyrene.viewmodel.OverlayViewModel
import java.util.concurrent.TimeUnit.SECONDS

/** The assistant session as the system starts it, showing the overlay, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class OverlayTest {
    init { TestBackend.stub }

    @get:Rule val rule = createEmptyComposeRule()

    @After fun tearDown() = resetKoin()

    private val stub get() = TestBackend.stub
    private val states = mutableListOf<OverlayState>()
    private lateinit var vm: OverlayViewModel

    private fun fresh() { clearPrefs(); login(); grantMic(); feedTone(); waitUntil { koinGet<ChatRepositoryImpl>().connectionState.value } }
    private fun tts(): ShadowTextToSpeech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    private fun sent(since: Int, type: String) = stub.received.drop(since).filter { "\"type\":\"$type\"" in it }
    private fun settle(ms: Long = 300) { val end = System.currentTimeMillis() + ms; waitUntil { System.currentTimeMillis() > end } }
    private fun reply(id: String, text: String) = stub.push("""{"type":"response","message_id":"$id","content":"$text"}""")

    private fun show(setup: () -> Unit = {}): CyreneVoiceInteractionSession {
        fresh(); setup()
        val session = Robolectric.buildService(CyreneSessionService::class.java).create().get().onNewSession(null)
        shadowOf(session).create()
        session.show(null, 0)
        // The compose test only looks at RESUMED roots; the session's lifecycle stops at STARTED.
        (session.lifecycle as LifecycleRegistry).currentState = Lifecycle.State.RESUMED
        rule.waitForIdle()
        vm = session.javaClass.getDeclaredField("overlayViewModel").apply { isAccessible = true }.get(session) as OverlayViewModel
        CoroutineScope(Dispatchers.Main).launch { vm.state.collect { states += it } }
        return session
    }

    @Test fun typedQuestionIsAnsweredAndSpoken() {
        show()
        rule.onNodeWithText("等待中").assertIsDisplayed()
        tts().onInitListener.onInit(TextToSpeech.SUCCESS)
        // Robolectric's engine ends each utterance at once; without its listener it keeps speaking.
        val done = tts().utteranceProgressListener
        ShadowTextToSpeech.getLastTextToSpeechInstance().setOnUtteranceProgressListener(null)
        rule.onNode(hasSetTextAction()).performTextInput("你好")
        rule.onNodeWithContentDescription("发送").performClick()
        val answer = "收到「你好」，共 2 字"
        waitUntil { tts().lastSpokenText == answer }
        settle()
        rule.onNodeWithText(answer).assertIsDisplayed()
        assertEquals(1, vm.messages.value.count { it.role == "assistant" })
        // Not quiet while speaking: quiet starts when the utterance is done.
        idleMainLooper(10, SECONDS)
        assertEquals(listOf(WAITING, PROCESSING, SPEAKING), states)
        done.onDone("u")
        idleMainLooper()
        assertEquals(WAITING, vm.state.value)
        idleMainLooper(10, SECONDS)
        assertEquals(IDLE, vm.state.value)
    }

    @Test fun recordedQuestionIsSentAsVoice() {
        show()
        val before = stub.received.size
        rule.onNodeWithContentDescription("录音").performClick()
        assertEquals(LISTENING, vm.state.value)
        settle(1000)
        rule.onNodeWithText("发送语音").performClick()
        assertEquals(PROCESSING, vm.state.value)
        waitUntil { sent(before, "voice_input").size == 1 }
    }

    @Test fun screenTextIsSentOnShow() {
        val before = stub.received.size
        show {
            runBlocking { prefs().saveAutoScreenContext(true) }
            val a11y = Robolectric.buildService(CyreneAccessibilityService::class.java).create().get()
            shadowOf(a11y).setRootInActiveWindow(AccessibilityNodeInfo().apply { text = "日程：周五开会" })
            CyreneAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(a11y)
        }
        waitUntil { sent(before, "message").any { "日程：周五开会" in it } }
    }

    @Test fun openAppStartsMainActivity() {
        show()
        rule.onNodeWithContentDescription("打开应用").performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test fun hidingEndsRecordingAndSpeech() {
        val session = show()
        rule.onNodeWithContentDescription("录音").performClick()
        session.hide()
        assertEquals(RecordState.IDLE, vm.voiceRecordState.value)
        assertTrue(tts().isStopped)
        assertEquals(IDLE, vm.state.value)
    }

    @Test fun stateRules() {
        fresh()
        vm = koinGet()
        val repo = koinGet<ChatRepositoryImpl>()
        tts().onInitListener.onInit(TextToSpeech.SUCCESS)
        fun stream(vararg types: String) = types.forEach { t ->
            stub.push("""{"type":"$t","message_id":"s"}""")
            waitUntil { repo.isAssistantStreaming.value == (t == "stream_start") }
            settle()
        }
        stream("stream_start")
        assertEquals(SPEAKING, vm.state.value)
        stream("stream_end")
        assertEquals(WAITING, vm.state.value)
        // A finished reply is spoken once, however often its id comes.
        reply("once", "一次"); reply("once", "一次")
        waitUntil { tts().lastSpokenText == "一次" }
        settle()
        assertEquals(listOf("一次"), tts().spokenTextList)
        // Streaming end does not interrupt a recording; cancelCurrentAction only cancels a locked one.
        vm.startRecord()
        stream("stream_start", "stream_end")
        assertEquals(LISTENING, vm.state.value)
        vm.cancelCurrentAction()
        assertEquals(RecordState.RECORDING, vm.voiceRecordState.value)
        vm.lockRecord()
        vm.cancelCurrentAction()
        assertEquals(RecordState.IDLE, vm.voiceRecordState.value)
        assertEquals(WAITING, vm.state.value)
        idleMainLooper(10, SECONDS)
        assertEquals(IDLE, vm.state.value)
        reply("late", "没人听")
        waitUntil { vm.messages.value.any { it.id == "late" } }
        assertEquals(1, tts().spokenTextList.size)
        // Without a reply, processing gives up after 15 s.
        koinGet<WebSocketService>().disconnect()
        vm.onInputChanged("有人吗")
        vm.sendText()
        idleMainLooper(14, SECONDS)
        assertEquals(PROCESSING, vm.state.value)
        idleMainLooper(1, SECONDS)
        assertEquals(WAITING, vm.state.value)
    }
}
