/*
 * Holds the chat screen's state for one session at a time and feeds it from the chat repository.
 * At start, and on each session switch, it connects and loads from the server, then observes the
 * local database, whose snapshots replace the message list; live messages from the repository
 * stream are merged into that same list between snapshots. Sending sets a local flag, which a
 * finished reply, the end of global streaming, a failed upload or a 15-second timer clears. Images
 * are uploaded one by one before the text is sent, and the send is abandoned if any upload fails.
 * A shared counter gives each message id an animation index and is reset together with the list
 * and the index map.
 */
package top.beltanix.cyrene.viewmodel

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import top.beltanix.cyrene.data.local.PreferencesDataStore
import top.beltanix.cyrene.data.remote.ApiService
import top.beltanix.cyrene.data.remote.dto.WSAttachment
import top.beltanix.cyrene.domain.model.Conversation
import top.beltanix.cyrene.domain.model.Message
import top.beltanix.cyrene.domain.repository.ChatRepository
import top.beltanix.cyrene.util.RecordState
import top.beltanix.cyrene.util.RuntimeLog
import top.beltanix.cyrene.util.VoiceRecorder

class ChatViewModel(
    application: Application,
    private val chatRepository: ChatRepository,
    private val voiceRecorder: VoiceRecorder,
    private val preferencesDataStore: PreferencesDataStore,
    private val apiService: ApiService
) : AndroidViewModel(application) {

    /**
     * WhileSubscribed(5000) keeps the upstream collected for five seconds after the last
     * subscriber leaves, so a short gap such as a configuration change does not restart it; the
     * value reads false until the first emission.
     */
    val isConnected: StateFlow<Boolean> = chatRepository.connectionState
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    val connectionError: StateFlow<String?> = chatRepository.connectionError

    val conversations: StateFlow<List<Conversation>> = chatRepository.conversations
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Written by the live-message collector, the database observer and the resets in
     * switchSession, clearLocalMessages and the clear-event collector.
     */
    private val _currentMessages = MutableStateFlow<List<Message>>(emptyList())
    val currentMessages: StateFlow<List<Message>> = _currentMessages.asStateFlow()

    private val _inputText = MutableStateFlow("")
    val inputText: StateFlow<String> = _inputText.asStateFlow()

    /**
     * Cleared only by a finished assistant reply, streaming ending with an assistant last message,
     * a failed upload or the send timer.
     */
    private val _isSending = MutableStateFlow(false)

    /**
     * 动画帧计数器，每条新消息获得一个递增动画索引。
     */
    private var animCounter = 0

    /** messageId → anim index */
    private val _messageAnimIndex = MutableStateFlow<Map<String, Int>>(emptyMap())
    /**
     * An id keeps its first index until a reset empties the map; indices come from animCounter in
     * the order ids are first registered.
     */
    val messageAnimIndex: StateFlow<Map<String, Int>> = _messageAnimIndex.asStateFlow()

    // 合并本地发送状态与全局助手流式状态
    val isStreaming: StateFlow<Boolean> = combine(
        _isSending,
        chatRepository.isAssistantStreaming
    ) { localSending, globalStreaming ->
        localSending || globalStreaming
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    // 语音录制状态（直接暴露 VoiceRecorder 的状态）
    val voiceRecordState: StateFlow<RecordState> = voiceRecorder.state
    val voiceRecordDurationMs: StateFlow<Long> = voiceRecorder.durationMs

    /**
     * Mirrored into chatRepository.currentSessionId on every change, so both sides name the same
     * session.
     */
    private var currentSessionId: String? = null

    /**
     * Replaced on each loadMessagesFromDb call, so only one session's database flow is collected
     * at a time.
     */
    private var dbObserverJob: Job? = null

    /**
     * The pending 15-second reset; each sendMessage cancels the previous timer before starting its
     * own.
     */
    private var sendTimeoutJob: Job? = null

    init {
        // 首次进入聊天时初始化会话
        viewModelScope.launch {
            try {
                // Any failure here or in the conversation load skips the rest of this block
                // silently; a failure in loadMessagesFromServer alone still leaves the session set
                // and connected.
                val sessionId = chatRepository.initializeSession()
                // Logged in now, so the server's conversations can be listed.
                chatRepository.loadConversationsFromServer()
                currentSessionId = sessionId
                chatRepository.currentSessionId = sessionId
                chatRepository.ensureConnected()
                try {
                    chatRepository.loadMessagesFromServer(sessionId)
                } catch (_: Exception) {
                }
            } catch (_: Exception) {
            }
            // If initializeSession failed, the id stored in preferences is used; if neither
            // exists, no database observer starts and the list stays empty.
            val sid = currentSessionId ?: preferencesDataStore.currentSessionId.firstOrNull()
            if (sid != null) {
                currentSessionId = sid
                chatRepository.currentSessionId = sid
                loadMessagesFromDb(sid)
            }
        }

        viewModelScope.launch {
            // Example: with [a, b] shown, a first emission for new id c gives [a, b, c] with no
            // index; a second emission of c replaces it in place and, if c has no index and the
            // counter is 4, gives c index 5.
            chatRepository.observeMessages().collect { msg ->
                val currentIds = _currentMessages.value.map { it.id }.toSet()
                // An unseen id is appended; a later emission of the same id (a longer stream, the
                // end) replaces it and gets an animation index, unless the database observer has
                // already given it one.
                if (msg.id !in currentIds) {
                    // 消息新到达，加入列表
                    _currentMessages.value = _currentMessages.value + msg
                } else {
                    _currentMessages.value = _currentMessages.value.map { if (it.id == msg.id) msg else it }
                    if (!_messageAnimIndex.value.containsKey(msg.id)) {
                        // 首次出现在列表中 → 分配动画索引
                        animCounter++
                        _messageAnimIndex.value = _messageAnimIndex.value + (msg.id to animCounter)
                    }
                }
                // A finished reply (not a thought, nor the placeholder below) ends sending. The
                // streaming flag below may have gone on and off between two runs of its collector,
                // which then never sees it change.
                if (msg.role == "assistant" && !msg.isStreaming && msg.msgType != "thinking" &&
                    msg.content.isNotBlank() && msg.content != "💬...") {
                    // The timer is cancelled as well, since nothing is pending any more.
                    _isSending.value = false
                    sendTimeoutJob?.cancel()
                }
            }
        }

        viewModelScope.launch {
            // Empties the list, the map and the counter whichever session the event concerns.
            chatRepository.messageClearEvents.collect {
                _currentMessages.value = emptyList()
                _messageAnimIndex.value = emptyMap()
                animCounter = 0
            }
        }

        viewModelScope.launch {
            // For a removal in the current session only the counter moves on, so the next assigned
            // index skips one value; the list and the map stay as they are.
            chatRepository.messageRemovals.collect { sessionId ->
                if (sessionId == currentSessionId) {
                    animCounter++
                }
            }
        }

        viewModelScope.launch {
            // Unlike the check in the message collector, this one does not exclude thinking
            // messages or read the message's own streaming flag; it needs the repository flag
            // false and a non-empty, non-placeholder assistant message last in the list.
            chatRepository.isAssistantStreaming.collect { streaming ->
                val last = _currentMessages.value.lastOrNull()
                if (last != null && last.role == "assistant" && !streaming &&
                    last.content.isNotBlank() && last.content != "💬...") {
                    _isSending.value = false
                    sendTimeoutJob?.cancel()
                }
            }
        }
    }

    /**
     * Kept in pick order; removeImage's index refers to this order.
     */
    private val _selectedImageUris = MutableStateFlow<List<Uri>>(emptyList())
    val selectedImageUris: StateFlow<List<Uri>> = _selectedImageUris.asStateFlow()


    // ─── 语音录制操作 ───

    /**
     * 开始录制
     */
    fun startRecord() {
        voiceRecorder.start()
    }

    /**
     * 锁定录制
     */
    fun lockRecord() {
        voiceRecorder.lock()
    }

    /**
     * 完成录制并发送
     */
    fun finishRecord() {
        // A null from stop ends here with nothing sent. The recording is deleted before the Base64
        // text is checked, so a blank result also leaves no file behind.
        val file = voiceRecorder.stop() ?: return
        // 获取 Base64 编码
        val base64 = voiceRecorder.getBase64()
        // 清理录音文件
        voiceRecorder.deleteFile()

        if (base64.isNullOrBlank()) return

        viewModelScope.launch {
            // Sent under the fixed name voice_msg; unlike text, this path sets neither the sending
            // flag nor the timer.
            chatRepository.sendVoiceInput(base64, "voice_msg")
            RuntimeLog.chat("voice", "Voice message sent, duration=${file.length()}")
        }
    }

    /**
     * 取消录制
     */
    fun cancelRecord() {
        voiceRecorder.cancel()
    }

    fun addImages(uris: List<Uri>) {
        // Appends to the selection; the same URI may appear more than once.
        _selectedImageUris.update { it + uris }
    }

    fun removeImage(index: Int) {
        // An index outside the list matches nothing, so the selection is left unchanged.
        _selectedImageUris.update { list -> list.filterIndexed { i, _ -> i != index } }
    }

    fun clearImages() {
        _selectedImageUris.value = emptyList()
    }

    /**
     * Runs on the IO dispatcher and reads the whole image into memory, then posts it as the
     * multipart field "file". Returns null on a missing stream, empty bytes, a non-success
     * response, a missing body or id, or any exception.
     */
    private suspend fun uploadAndBuildAttachment(uri: Uri): UploadResult? = withContext(Dispatchers.IO) {
        try {
            val contentResolver = getApplication<Application>().contentResolver
            // Falls back to image/jpeg when the resolver reports no type, and to the name "image"
            // when the URI has no last path segment.
            val mimeType = contentResolver.getType(uri) ?: "image/jpeg"
            val fileName = uri.lastPathSegment ?: "image"

            val stream = contentResolver.openInputStream(uri) ?: return@withContext null
            val bytes = stream.use { it.readBytes() }
            if (bytes.isEmpty()) return@withContext null

            val requestBody = bytes.toRequestBody(mimeType.toMediaTypeOrNull())
            val part = MultipartBody.Part.createFormData(
                "file", fileName, requestBody
            )

            val response = apiService.uploadFile(part)
            if (!response.isSuccessful) {
                Log.e("ChatViewModel", "Upload failed: ${response.code()} ${response.message()}")
                return@withContext null
            }

            val file = response.body() ?: return@withContext null
            val fileId = file.id ?: return@withContext null

            val baseUrl = preferencesDataStore.baseUrl.firstOrNull()?.trimEnd('/') ?: "http://10.0.2.2:8080"
            // A trailing slash on the stored base is trimmed first, so a file id 42 gives base +
            // /api/v1/files/42/thumbnail without a double slash; a fallback base is used when none
            // is stored.
            val uploadedUrl = "$baseUrl/api/v1/files/$fileId/thumbnail"

            UploadResult(
                attachment = WSAttachment(
                    type = "image",
                    fileId = fileId,
                    url = uploadedUrl,
                    filename = fileName,
                    size = bytes.size.toLong()
                ),
                thumbnailUrl = uploadedUrl
            )
        } catch (e: Exception) {
            Log.e("ChatViewModel", "Failed to upload image: ${e.message}", e)
            null
        }
    }

    fun sendMessage() {
        // Text is trimmed; an empty text still sends when images are selected.
        val text = _inputText.value.trim()
        val imageUris = _selectedImageUris.value
        if (text.isEmpty() && imageUris.isEmpty()) return

        // Cleared at once, so the field empties before uploads finish; it is restored only if an
        // upload fails.
        _inputText.value = ""
        _isSending.value = true

        // Captured at tap time, so a switchSession during the uploads does not redirect this
        // message.
        val currentSessionId = currentSessionId

        sendTimeoutJob?.cancel()
        // The timer only drops the flag; it sends nothing and leaves the message list alone.
        sendTimeoutJob = viewModelScope.launch {
            delay(15_000)
            if (_isSending.value) {
                Log.w("ChatViewModel", "Send timeout — no response in 15s, resetting")
                _isSending.value = false
            }
        }

        // 保存 URI 字符串（用于乐观消息的本地 localAttachmentUris）
        val localUriStrings = imageUris.map { it.toString() }

        viewModelScope.launch {
            var attachments: List<WSAttachment>? = null
            var displayAttachments: List<WSAttachment>? = null

            if (imageUris.isNotEmpty()) {
                // Uploads run one after another in selection order. If any returns null, the text
                // and the selection are restored, the flag is cleared and nothing is sent.
                val results = imageUris.map { uri -> uploadAndBuildAttachment(uri) }
                if (results.any { it == null }) {
                    _inputText.value = text
                    _selectedImageUris.value = imageUris
                    _isSending.value = false
                    return@launch
                }
                // Non-null here, because the any-null check above has already returned otherwise.
                attachments = results.map { it!!.attachment }
                // 展示用：使用原始 URI（不经过 API）
                displayAttachments = imageUris.mapIndexed { idx, uri ->
                    WSAttachment(
                        type = "image",
                        url = uri.toString(),
                        filename = results[idx]!!.attachment.filename,
                        size = results[idx]!!.attachment.size
                    )
                }
            }

            // The server attachments go with the local URI strings, which are kept for the
            // optimistic message.
            chatRepository.sendMessage(
                content = text, sessionId = currentSessionId, attachments = attachments,
                localImageUris = localUriStrings
            )
            val summary = buildString {
                append("开始聊天：\"$text\"")
                if (attachments != null) {
                    append(" [${attachments.size}张图片]")
                }
            }
            RuntimeLog.userInput("chat", summary)
            // The selection is cleared only after sendMessage returns. The input text was
            // already cleared before the launch.
            if (imageUris.isNotEmpty()) clearImages()
        }
    }

    private fun loadMessagesFromDb(sessionId: String) {
        // The previous observer is cancelled first, so snapshots from two sessions cannot
        // interleave in the list.
        dbObserverJob?.cancel()
        dbObserverJob = viewModelScope.launch {
            try {
                chatRepository.getMessages(sessionId).collect { messages ->
                    // 只注册从未出现过的消息 ID
                    val prevIds = _messageAnimIndex.value.keys
                    // Example: the map holds a=1 and b=2 with the counter at 2, and the snapshot
                    // is [a, b, c, d]; c gets 3, d gets 4 and the counter ends at 4.
                    val newIds = messages.map { it.id }.filter { it !in prevIds }.toSet()
                    if (newIds.isNotEmpty()) {
                        val updated = _messageAnimIndex.value.toMutableMap()
                        for (id in newIds) {
                            animCounter++
                            updated[id] = animCounter
                        }
                        _messageAnimIndex.value = updated
                    }
                    // The whole list is replaced by the database snapshot, including messages
                    // appended by the observeMessages collector. Local image URIs are not stored,
                    // so a message keeps the ones the list already has for its id.
                    val live = _currentMessages.value.associateBy { it.id }
                    _currentMessages.value = messages.map { m -> live[m.id]?.let { m.copy(imageDataUris = it.imageDataUris) } ?: m }
                }
            } catch (e: Exception) {
                Log.e("ChatViewModel", "Error loading messages: ${e.message}", e)
            }
        }
    }

    fun onInputChanged(text: String) {
        _inputText.value = text
    }

    /**
     * List, map and counter are reset synchronously, before any loading starts, so old messages
     * never show under the new session.
     */
    fun switchSession(sessionId: String) {
        currentSessionId = sessionId
        chatRepository.currentSessionId = sessionId
        _currentMessages.value = emptyList()
        _messageAnimIndex.value = emptyMap()
        animCounter = 0
        viewModelScope.launch {
            // As at the start, a failed connect or server load still lets the database load run.
            try {
                chatRepository.connectWebSocket(sessionId)
                chatRepository.loadMessagesFromServer(sessionId)
            } catch (_: Exception) {
            }
            loadMessagesFromDb(sessionId)
        }
    }

    fun refreshMessages() {
        // Does nothing when no session has been chosen yet.
        val sessionId = currentSessionId ?: return
        viewModelScope.launch {
            _isRefreshing.value = true
            try {
                // Connects only when the exposed connection flag reads false; a failure in any of
                // these steps is swallowed.
                if (!isConnected.value) chatRepository.ensureConnected()
                chatRepository.loadConversationsFromServer()
                chatRepository.loadMessagesFromServer(sessionId)
            } catch (_: Exception) {
            }
            // Reached after success or a caught failure, so the indicator is turned off either
            // way.
            _isRefreshing.value = false
        }
    }

    fun deleteConversation(id: String) {
        viewModelScope.launch {
            // The shown list is not touched here; it changes only as the repository flows report.
            chatRepository.deleteConversation(id)
        }
    }

    fun clearLocalMessages() {
        viewModelScope.launch {
            // The local reset runs only after this call returns; if it throws, the list and the
            // indices stay as they were.
            chatRepository.clearLocalMessages()
            _currentMessages.value = emptyList()
            _messageAnimIndex.value = emptyMap()
            animCounter = 0
        }
    }

    /**
     * Here thumbnailUrl equals attachment.url as built in uploadAndBuildAttachment; sendMessage
     * reads only attachment.
     */
    private data class UploadResult(val attachment: WSAttachment, val thumbnailUrl: String)
}
