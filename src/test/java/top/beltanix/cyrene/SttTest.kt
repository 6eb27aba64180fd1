/*
 * Exercises how SttManager chooses between DashScope recognition and the backend's voice_input
 * path, using a DashScopeStub on a fixed loopback port and a tone fed to Robolectric's microphone.
 * Each test first builds a logged-in fresh install through manager, which collects final results
 * and errors into lists. All waiting goes through waitUntil, so the main looper keeps delivering
 * those collections. Tests compare the stubs' counters (run-task, voice_input frames) before and
 * after a step, so traffic left on the shared stubs by earlier tests does not matter.
 */
package top.beltanix.cyrene

import com.google.gson.JsonParser
import java.util.Base64
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import top.beltanix.cyrene.stubs.DashScopeStub
import top.beltanix.cyrene.viewmodel.SettingsViewModel
import top.beltanix.cyrene.voice.stt.BackendSttProvider
import top.beltanix.cyrene.voice.stt.DashScopeSttService
import top.beltanix.cyrene.voice.stt.SttManager
import top.beltanix.cyrene.voice.stt.SttResult

@RunWith(RobolectricTestRunner::class)
class SttTest {
    /**
     * Shared by every test in the JVM; the lazy start binds port 8775 once, the port that endpoint
     * below names.
     */
    companion object {
        // Its handshake takes longer than one 100 ms chunk of audio.
        val dashScope by lazy { DashScopeStub().apply { handshakeDelayMs = 500; start(8775) } }
    }

    /**
     * Touching the property starts the DashScope stub before the test runs.
     */
    init { dashScope }

    @After fun tearDown() = resetKoin()

    /**
     * Filled by the collectors launched in manager. These run on the main dispatcher, so new items
     * appear only while the main looper is run, as waitUntil and sleep do.
     */
    private val results = mutableListOf<SttResult>()
    private val errors = mutableListOf<String>()
    private val endpoint = "ws://127.0.0.1:8775/api-ws/v1/inference"

    /**
     * Unlike Thread.sleep, this keeps idling the main looper, so collectors and queued work
     * progress during the pause.
     */
    private fun sleep(ms: Long) {
        val end = System.currentTimeMillis() + ms
        waitUntil { System.currentTimeMillis() > end }
    }
    /**
     * Counts every voice_input frame the backend has received in this JVM; callers compare the
     * count before and after a step.
     */
    private fun voiceInputs() = TestBackend.stub.received.count { "\"voice_input\"" in it }
    private val stt get() = koinGet<SttManager>()
    /**
     * Records about 1.2 s of tone, which at 32000 bytes per second is near 38400 bytes.
     */
    private fun record() {
        stt.start()
        sleep(1200)
        stt.stop()
    }

    /** A fresh install whose DashScope key (if any) is saved on the settings screen. */
    private fun manager(key: String?) {
        clearPrefs()
        login()
        grantMic()
        feedTone()
        val main = CoroutineScope(Dispatchers.Main.immediate)
        main.launch { stt.finalResult.collect { results += it } }
        main.launch { stt.onError.collect { errors += it } }
        if (key != null) {
            val settings = koinGet<SettingsViewModel>()
            settings.saveDashScopeApiKey(key)
            settings.saveDashScopeEndpoint(endpoint)
            // Both preferences are read and concatenated, and the wait ends only when they equal
            // the endpoint followed by the key, e.g. the 8775 URL plus "sk-stub".
            waitUntil { runBlocking { prefs().getDashScopeEndpoint().first() + prefs().getDashScopeApiKey().first() } == endpoint + key }
            sleep(300)
        }
    }

    @Test fun dashScopeGivesInterimThenFinalResults() {
        manager("sk-stub")
        // Taken before recording; the assertion below expects exactly one more run-task, one per
        // recording.
        val runs = dashScope.tasks.count { it == "run-task" }
        val before = toneBytes
        record()
        waitUntil { results.any { it.isFinal } }
        assertEquals(runs + 1, dashScope.tasks.count { it == "run-task" })
        val text = Regex("识别到 \\d\\.\\d 秒语音，音量 \\d+")
        // The first result must be interim, and both it and the final one must match the stub's
        // wording.
        assertTrue(!results.first().isFinal && text.matches(results.first().text))
        assertTrue(text.matches(results.first { it.isFinal }.text) && errors.isEmpty())
        // Every chunk recorded is heard, from before the handshake's end to the stop; the last
        // sentence is final once.
        val heard = String.format(Locale.ROOT, "识别到 %.1f 秒", (toneBytes - before) / 32000.0)
        sleep(500)
        assertEquals(listOf(heard), results.filter { it.isFinal }.map { it.text.substringBefore("语音") })
    }

    @Test fun refusedKeyFallsBackToBackendUntilANewKey() {
        // The stub refuses this key, and its error text must reach onError exactly once.
        manager("sk-wrong")
        stt.start()
        waitUntil { errors.isNotEmpty() }
        assertEquals(listOf("Invalid API-key provided."), errors)
        stt.stop()
        // The fallback lasts, also past the preference writes the backend's reply causes.
        repeat(2) {
            val sent = voiceInputs()
            record()
            waitUntil { voiceInputs() == sent + 1 }
            waitUntil { runBlocking { prefs().getCurrentSessionId().first() } != null }
            sleep(300)
        }
        // A new key makes the next start pick DashScopeSttService again, which isListening shows
        // at once; cancel then ends it without waiting for a result.
        koinGet<SettingsViewModel>().saveDashScopeApiKey("sk-stub")
        stt.start()
        assertTrue(koinGet<DashScopeSttService>().isListening.value)
        stt.cancel()
    }

    @Test fun noKeyUsesBackendAndForwardsItsErrors() {
        manager(null)
        // A microphone that has given nothing by the stop.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean) = 0
        })
        stt.start()
        // With no key, the backend provider is the one listening.
        assertTrue(koinGet<BackendSttProvider>().isListening.value)
        stt.stop()
        // Stopping with no audio must surface exactly this one error.
        waitUntil { errors == listOf("未录制到语音") }
        // Restores the tone source for the second recording.
        feedTone()
        val sent = voiceInputs()
        val before = toneBytes
        record()
        waitUntil { voiceInputs() == sent + 1 }
        // The audio sent is all the microphone gave, up to its last read.
        val audio = JsonParser.parseString(TestBackend.stub.received.last { "\"voice_input\"" in it }).asJsonObject["audio_base64"].asString
        // The decoded audio_base64 must be exactly as long as the bytes read since before, so no
        // chunk was dropped or added.
        assertEquals(toneBytes - before, Base64.getDecoder().decode(audio).size.toLong())
    }
}
