package top.beltanix.cyrene.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import top.beltanix.cyrene.domain.model.Message
import top.beltanix.cyrene.domain.repository.ChatRepository
import top.beltanix.cyrene.util.RecordState
import top.beltanix.cyrene.util.VoiceRecorder
import top.beltanix.cyrene.voice.tts.TextToSpeechEngine

/**
 * Lightweight ViewModel for the overlay window.
 */
class OverlayViewModel(
    private val chatRepository: ChatRepository,
    private val voiceRecorder: VoiceRecorder,
    private val ttsEngine: TextToSpeechEngine,
) : ViewModel() {

    private val _state = MutableStateFlow(OverlayState.WAITING)
    val state: StateFlow<OverlayState> = _state.asStateFlow()

    private val _messages = MutableStateFlow<List<Message>>(emptyList())
    val messages: StateFlow<List<Message>> = _messages.asStateFlow()

    private val _inputText = MutableStateFlow("")
    val inputText: StateFlow<String> = _inputText.asStateFlow()

    // Expose voice states for the overlay UI
    val voiceRecordState: StateFlow<RecordState> = voiceRecorder.state
    val voiceRecordDurationMs: StateFlow<Long> = voiceRecorder.durationMs

    private var silenceTimer: Job? = null
    private var processingTimeoutJob: Job? = null

    /** Per-entrance animation counter. */
    private var animCounter: Int = 0
    private val _messageAnimIndex = MutableStateFlow<Map<String, Int>>(emptyMap())
    val messageAnimIndex: StateFlow<Map<String, Int>> = _messageAnimIndex.asStateFlow()

    /** Id of the last assistant message. */
    private var lastAssistantMessageId: String? = null

    /** Set while a reply is being spoken; its utterance's end, not streaming end, leaves SPEAKING. */
    private var isSpeakingReply = false

    init {
        viewModelScope.launch {
            // The repository emits one message at a time; a re-emitted id (a growing stream)
            // replaces its entry in the running list.
            chatRepository.observeMessages().map { m ->
                val list = _messages.value
                if (list.any { it.id == m.id }) list.map { if (it.id == m.id) m else it } else list + m
            }.collect { msgs ->
                val oldIds = _messages.value.map { it.id }.toSet()
                // An id seen before keeps its first animation index, so a re-emitted list only
                // numbers messages that are new. With map {a=1, b=2}, a new message c gets 3.
                val newMsgs = msgs.filter { it.id !in oldIds }
                if (newMsgs.isNotEmpty()) {
                    val newMap = _messageAnimIndex.value.toMutableMap()
                    for (ni in newMsgs) {
                        if (ni.id !in newMap) {
                            newMap[ni.id] = ++animCounter
                        }
                    }
                    _messageAnimIndex.value = newMap
                }
                // The index map is published before the list, so any new message in the list
                // already has its index.
                _messages.value = msgs
                // A finished assistant reply that is new is spoken while the overlay is active.
                val reply = msgs.lastOrNull()
                if (reply != null && reply.role == "assistant" && !reply.isStreaming && reply.msgType == "chat" &&
                    reply.id != lastAssistantMessageId && _state.value != OverlayState.IDLE) {
                    lastAssistantMessageId = reply.id
                    speakResponse(reply.content)
                }
            }
        }

        // Single collector for the streaming flag handles both WAITING/PROCESSING→SPEAKING
        // (streaming started) and SPEAKING→WAITING (streaming ended) in sequence.
        viewModelScope.launch {
            chatRepository.isAssistantStreaming.collect { isStreaming ->
                if (isStreaming && (_state.value == OverlayState.WAITING || _state.value == OverlayState.PROCESSING)) {
                    _state.value = OverlayState.SPEAKING
                    cancelSilenceTimer()
                    cancelProcessingTimeout()
                } else if (!isStreaming && _state.value == OverlayState.SPEAKING && !isSpeakingReply) {
                    // Streaming end only resets from SPEAKING, so it never interrupts LISTENING.
                    setWaiting()
                }
            }
        }

        viewModelScope.launch {
            ttsEngine.onDone.collect {
                // Both this and streaming end can fire for one reply. Whichever comes second finds
                // WAITING and does nothing; while a reply is spoken, streaming end leaves it to this.
                isSpeakingReply = false
                if (_state.value == OverlayState.SPEAKING) {
                    setWaiting()
                }
            }
        }

        // Clear overlay messages on clear events from the repository
        viewModelScope.launch {
            chatRepository.messageClearEvents.collect {
                _messages.value = emptyList()
                // The animation counter is not reset here, so indexes keep rising after a clear.
                _messageAnimIndex.value = emptyMap()
            }
        }
        viewModelScope.launch {
            chatRepository.messageRemovals.collect { removedId ->
                _messages.value = _messages.value.filter { it.id != removedId }
            }
        }
    }

    // ── Text input ──────────────────────────────────────────

    fun onInputChanged(text: String) {
        _inputText.value = text
    }

    fun sendText() {
        val text = _inputText.value.trim()
        // Whitespace-only input is dropped without changing the state or clearing the field.
        if (text.isEmpty()) return
        _inputText.value = ""
        _state.value = OverlayState.PROCESSING
        cancelSilenceTimer()
        startProcessingTimeout()
        viewModelScope.launch {
            try {
                chatRepository.sendMessage(text, null)
            } catch (e: Exception) {
                Log.e("OverlayVM", "sendText failed: ${e.message}", e)
                // Only reset if still PROCESSING, so a SPEAKING or WAITING state reached meanwhile
                // is not overwritten.
                if (_state.value == OverlayState.PROCESSING) setWaiting()
            }
        }
    }

    // ── Voice recording ─────────────────────────────────────

    fun startRecord() {
        voiceRecorder.start()
        _state.value = OverlayState.LISTENING
        cancelSilenceTimer()
    }

    fun lockRecord() {
        voiceRecorder.lock()
    }

    fun finishRecord() {
        val duration = voiceRecorder.stop()
        if (duration == null) {
            setWaiting()
            return
        }

        // The audio must be read before the file is deleted.
        val base64 = voiceRecorder.getBase64()
        voiceRecorder.deleteFile()

        // Empty audio sends nothing and returns to WAITING.
        if (base64.isNullOrBlank()) {
            setWaiting()
            return
        }

        _state.value = OverlayState.PROCESSING
        startProcessingTimeout()
        viewModelScope.launch {
            chatRepository.sendVoiceInput(base64, "voice_msg")
        }
    }

    fun cancelRecord() {
        voiceRecorder.cancel()
        setWaiting()
    }

    /** Cancels a locked recording and returns to WAITING. */
    fun cancelCurrentAction() {
        when {
            // Only a locked recording is cancelled here; any other recorder state makes this a
            // no-op.
            voiceRecorder.state.value == RecordState.LOCKED -> {
                voiceRecorder.cancel()
                setWaiting()
            }
        }
    }

    /** Speak response via TTS. */
    private fun speakResponse(text: String) {
        if (text.isBlank()) return
        _state.value = OverlayState.SPEAKING
        isSpeakingReply = true
        ttsEngine.speak(text)
    }

    private fun setWaiting() {
        _state.value = OverlayState.WAITING
        // Every return to WAITING restarts the 10-second countdown to IDLE.
        startSilenceTimer()
    }

    /** Stop TTS; returns to WAITING if currently speaking. */
    fun stopSpeaking() {
        ttsEngine.stop()
        isSpeakingReply = false
        if (_state.value == OverlayState.SPEAKING) {
            setWaiting()
        }
    }

    // ── Screen context ─────────────────────────────────────

    /**
     * Send screen context text to the backend.
     */
    fun sendScreenContext(content: String) {
        if (content.isBlank()) return
        viewModelScope.launch {
            chatRepository.sendScreenContext(content)
        }
    }

    fun finish() {
        _state.value = OverlayState.IDLE
        cancelSilenceTimer()
        voiceRecorder.cancel()
        ttsEngine.stop()
    }

    // ── Silence timer ───────────────────────────────────────

    private fun startSilenceTimer() {
        // The previous timer is cancelled so only one countdown runs at a time.
        cancelSilenceTimer()
        silenceTimer = viewModelScope.launch {
            delay(10_000)
            // If another state was entered during the 10 seconds, the timer does nothing.
            if (_state.value == OverlayState.WAITING) {
                _state.value = OverlayState.IDLE
            }
        }
    }

    private fun cancelSilenceTimer() {
        silenceTimer?.cancel()
        silenceTimer = null
    }

// ── Processing timeout ──────────────────────────────────

    /** Start a 15-second timeout — if no response arrives, reset to WAITING. */
    private fun startProcessingTimeout() {
        cancelProcessingTimeout()
        processingTimeoutJob = viewModelScope.launch {
            delay(15_000)
            // A reply that moved the state out of PROCESSING makes this a no-op.
            if (_state.value == OverlayState.PROCESSING) {
                Log.w("OverlayVM", "Processing timeout — no response in 15s, resetting to WAITING")
                setWaiting()
            }
        }
    }

    private fun cancelProcessingTimeout() {
        processingTimeoutJob?.cancel()
        processingTimeoutJob = null
    }

    override fun onCleared() {
        voiceRecorder.cancel()
        // Shutdown rather than stop, since the engine is not used after the ViewModel is cleared.
        ttsEngine.shutdown()
        super.onCleared()
    }
}
