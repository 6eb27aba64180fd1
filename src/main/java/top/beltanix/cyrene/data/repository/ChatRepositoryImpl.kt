/*
 * Bridges a Room store, an HTTP API and a WebSocket into one chat repository: a sent message is
 * saved locally, emitted to observers and then sent over the socket, while each server frame
 * becomes stored rows and live Message emissions. Three coroutines started in init restore the
 * saved session id and connect, mirror the socket's connection flag into this class, and pass
 * every incoming frame to handleServerMessage. That handler shares mutable state with the rest of
 * the class: the current session id, the text of an in-progress stream, and the last response plus
 * recently parsed contents used to drop messages that only wrap others. History is loaded over
 * HTTP with the socket as fallback, or the other way round, and each load replaces the session's
 * stored rows. Notifications are raised only for finished assistant messages while the app is in
 * the background after having been in the foreground at least once.
 */
package top.beltanix.cyrene.data.repository

import android.app.Application
import android.util.Log
import java.util.UUID
import kotlin.math.abs
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import top.beltanix.cyrene.data.local.PreferencesDataStore
import top.beltanix.cyrene.data.local.dao.ConversationDao
import top.beltanix.cyrene.data.local.dao.MessageDao
import top.beltanix.cyrene.data.local.entity.ConversationEntity
import top.beltanix.cyrene.data.local.entity.MessageEntity
import top.beltanix.cyrene.data.remote.ApiService
import top.beltanix.cyrene.data.remote.dto.CreateSessionRequest
import top.beltanix.cyrene.data.remote.dto.WSAttachment
import top.beltanix.cyrene.data.remote.dto.WSServerMessage
import top.beltanix.cyrene.domain.model.Conversation
import top.beltanix.cyrene.domain.model.Message
import top.beltanix.cyrene.domain.repository.ChatRepository
import top.beltanix.cyrene.service.KeepAliveReceiver
import top.beltanix.cyrene.service.WebSocketKeepAliveService
import top.beltanix.cyrene.service.WebSocketService
import top.beltanix.cyrene.util.NotificationHelper
import top.beltanix.cyrene.util.RuntimeLog

/**
 * All background work of this class runs in the private scope below, so frame handling, timeouts
 * and reconnects share one SupervisorJob and one error handler.
 */
class ChatRepositoryImpl(
    private val app: Application,
    private val conversationDao: ConversationDao,
    private val messageDao: MessageDao,
    private val webSocketService: WebSocketService,
    private val apiService: ApiService,
    private val preferencesDataStore: PreferencesDataStore,
    private val notificationHelper: NotificationHelper
) : ChatRepository {

    /**
     * Written by init (restored preference), sendMessage, changeSessionId, initializeSession,
     * connectWebSocket and the HTTP message load; frames that carry no session id fall back to it
     * and then to the literal "default".
     */
    override var currentSessionId: String? = null

    /**
     * Logs any exception that escapes a coroutine launched in scope, instead of letting it reach
     * the default uncaught handler.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        Log.e("ChatRepository", "Uncaught exception in ChatRepository scope", exception)
    }

    /**
     * SupervisorJob keeps one failed child, such as a timeout job, from cancelling the collectors
     * started in init; Dispatchers.IO suits the DAO and network calls they make.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + exceptionHandler)

    private val _connectionState = MutableStateFlow(false)
    override val connectionState: StateFlow<Boolean> = _connectionState.asStateFlow()
    override val connectionError: StateFlow<String?> = webSocketService.connectionError

    /**
     * No replay: a message emitted while nobody collects is lost, and once 64 are waiting on a
     * slow collector, tryEmit drops further messages instead of suspending.
     */
    private val _incomingMessages = MutableSharedFlow<Message>(extraBufferCapacity = 64)

    /**
     * Signals observers that local messages were wiped; up to 4 unread signals are buffered.
     */
    private val _messageClearEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
    override val messageClearEvents: Flow<Unit> = _messageClearEvents

    /**
     * Carries the ids of messages deleted after being shown, so observers can remove them from
     * their live lists.
     */
    private val _messageRemovals = MutableSharedFlow<String>(extraBufferCapacity = 16)
    override val messageRemovals: Flow<String> = _messageRemovals

    private val _isAssistantStreaming = MutableStateFlow(false)
    override val isAssistantStreaming: StateFlow<Boolean> = _isAssistantStreaming.asStateFlow()
    /**
     * Watchdog started by resetStreamTimeout; replaced on every stream frame and cancelled on
     * stream_end or error.
     */
    private var streamTimeoutJob: Job? = null
    /**
     * Accumulates every stream_chunk since the last stream_start; each chunk is emitted as the
     * whole text so far, not as a delta.
     */
    private var streamingContent = ""
    private var streamingMessageId: String? = null
    /**
     * Ids already notified while backgrounded, so a message re-emitted under the same id raises no
     * second notification; emptied on each return to the foreground.
     */
    private val notifiedMessageIds = mutableSetOf<String>()
    // Track whether the app has ever been in the foreground since startup;
    // notifications are suppressed until then.
    private var hasEverBeenForeground = false
    private var isAppInForeground = false

    /**
     * The first coroutine restores the session before connecting so the socket opens with the
     * saved id; a null or blank stored value leaves currentSessionId unchanged.
     */
    init {
        scope.launch {
            val restoredSession = preferencesDataStore.getCurrentSessionId().firstOrNull()
            if (!restoredSession.isNullOrBlank()) {
                currentSessionId = restoredSession
            }
            RuntimeLog.ws("init", "Connecting WebSocket session=$currentSessionId")
            webSocketService.connect(currentSessionId)
            // Sync conversation list from server
            loadConversationsFromServer()
        }

        // Mirrors the service's connection flag into _connectionState for the lifetime of scope.
        scope.launch {
            webSocketService.isConnected.collect { connected ->
                _connectionState.value = connected
                if (connected) {
                    RuntimeLog.ws("state", "WebSocket connected")
                } else {
                    RuntimeLog.ws("state", "WebSocket disconnected")
                }
            }
        }

        // collect waits for each handleServerMessage call, DAO work included, before taking the
        // next frame, so frames are handled one at a time in arrival order.
        scope.launch {
            webSocketService.incomingMessages.collect { serverMessage ->
                handleServerMessage(serverMessage)
            }
        }
    }

    fun cancelNotifications() {
        notificationHelper.cancelAll()
    }

    /**
     * These five fields link frames to each other: the last stored response and its arrival time
     * feed cleanupWrappingResponse, while recentParsedContents and lastParsedTime let stream_end
     * skip a final text that only repeats messages already shown.
     */
    private var lastResponseId: String? = null
    private var lastResponseContent: String? = null
    private var lastResponseTime: Long = 0
    private var lastParsedTime: Long = 0
    private val recentParsedContents = mutableListOf<String>()

    /**
     * Restarts the 120 s watchdog; with chunks at t=0 and t=90 s the deadline moves from 120 s to
     * 210 s. On expiry it checks the streaming flag first, so a stream that already ended does
     * nothing.
     */
    private fun resetStreamTimeout() {
        cancelStreamTimeout()
        streamTimeoutJob = scope.launch {
            delay(120_000)
            if (_isAssistantStreaming.value) {
                RuntimeLog.chat("stream", "Stream timeout — no chunk or end for 120s, resetting")
                // The partial text is discarded here, not stored, and observers get only the
                // system notice.
                streamingContent = ""
                streamingMessageId = null
                _isAssistantStreaming.value = false
                emitMessage(id = "timeout_${System.currentTimeMillis()}", sessionId = currentSessionId ?: "default",
                    role = "system", content = "AI 响应超时，请重试", msgType = "system_info", shouldNotify = false)
            }
        }
    }

    private fun cancelStreamTimeout() {
        streamTimeoutJob?.cancel()
        streamTimeoutJob = null
    }

    override fun observeMessages(): Flow<Message> = _incomingMessages

    /**
     * Returning to the foreground stops the keep-alive service and alarm, clears notifications and
     * the notified ids, then asks the socket for the current session's history so messages that
     * arrived in the background are reloaded.
     */
    override fun onAppForeground() {
        isAppInForeground = true
        hasEverBeenForeground = true
        notifiedMessageIds.clear()
        notificationHelper.cancelAll()
        KeepAliveReceiver.cancel(app)
        WebSocketKeepAliveService.stop(app)
        scope.launch {
            currentSessionId?.let { sid ->
                RuntimeLog.general("app", "Foreground — requesting history for session=$sid")
                requestHistoryViaWs(sid)
            }
        }
    }

    /**
     * Starts the keep-alive service and alarm at once; the forced reconnect waits 1500 ms so that,
     * as its log line says, it follows the service start.
     */
    override fun onAppBackground() {
        isAppInForeground = false
        WebSocketKeepAliveService.start(app)
        KeepAliveReceiver.schedule(app)
        scope.launch {
            delay(1500)
            webSocketService.forceReconnect()
            RuntimeLog.general("app", "Background reconnect after service start, connected=${_connectionState.value}")
        }
        RuntimeLog.general("app", "Started keep-alive service + periodic alarm for background (connected=${_connectionState.value})")
    }

    // ===== Conversations & Messages (local Room) =====

    override val conversations: Flow<List<Conversation>> get() {
        // The getter builds a new mapped Flow on each read; each Room emission is converted to
        // domain objects.
        return conversationDao.getAll().map { list -> list.map { it.toDomain() } }
    }

    override suspend fun getMessages(conversationId: String): Flow<List<Message>> {
        return messageDao.getByConversation(conversationId).map { list -> list.map { it.toDomain() } }
    }

    /**
     * The local row goes first and stays deleted even if the server call throws, since every
     * exception is swallowed; the HTTP response is not inspected.
     */
    override suspend fun deleteConversation(id: String) {
        conversationDao.deleteById(id)
        try { apiService.deleteSession(id) } catch (_: Exception) {}
    }

    /**
     * The saved timestamp later filters both HTTP and socket history: with a clear at 1000, a
     * server message created at 1000 stays hidden and one at 1001 is shown.
     */
    override suspend fun clearLocalMessages() {
        val now = System.currentTimeMillis()
        messageDao.deleteAll()
        preferencesDataStore.saveLastClearedTimestamp(now)
        // tryEmit does not suspend; the signal is lost if 4 earlier ones are still unread.
        _messageClearEvents.tryEmit(Unit)
        RuntimeLog.chat("clear", "Local messages cleared, timestamp=$now")
        Log.i("ChatRepository", "Local messages cleared, timestamp: $now")
    }

    /**
     * Migrate all messages from oldId to newId, delete the old conversation row,
     * then make newId the current session and persist it. A conversation already known here,
     * such as one the user switched away from, is not taken over: its late frames change nothing.
     */
    private suspend fun changeSessionId(newId: String) {
        val oldId = currentSessionId
        // When no session is current, the new id is adopted even if its conversation already
        // exists, and nothing is migrated.
        if (oldId != null && conversationDao.getById(newId) != null) return
        // Same id: nothing moves and the id is just saved again.
        if (oldId != null && oldId != newId) {
            messageDao.migrateConversationId(oldId, newId)
            conversationDao.deleteById(oldId)
        }
        currentSessionId = newId
        preferencesDataStore.saveCurrentSessionId(newId)
    }

    // ===== WebSocket =====

    override suspend fun connectWebSocket(sessionId: String?) {
        // Sets the id in memory only; unlike changeSessionId it does not persist it.
        currentSessionId = sessionId
        webSocketService.connect(sessionId)
    }

    /**
     * Full disconnect then connect, reusing whatever session is current.
     */
    override suspend fun reconnectWebSocket() {
        webSocketService.disconnect()
        webSocketService.connect(currentSessionId)
    }

    override suspend fun ensureConnected() {
        webSocketService.forceReconnect()
    }

    /**
     * The session is the explicit one, else the current one, else "default". The message is
     * stored, then emitted, then sent, so observers show it even if the socket send fails.
     */
    override suspend fun sendMessage(content: String, sessionId: String?, attachments: List<WSAttachment>?, localImageUris: List<String>) {
        val messageId = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        val sid = sessionId ?: currentSessionId ?: "default"

        // Adopting the id in memory is immediate; persisting it runs in scope and is not awaited.
        if (currentSessionId == null) {
            currentSessionId = sid
            scope.launch { preferencesDataStore.saveCurrentSessionId(sid) }
        }

        val hasImages = localImageUris.isNotEmpty()
        // Whitespace-only text becomes "", and emitMessage drops blank chat messages unless images
        // are attached.
        val displayContent = if (content.isBlank()) "" else content
        // An image-only message gets a placeholder in the conversation list instead of an empty
        // preview.
        val lastMessageText = if (content.isBlank() && hasImages) "[图片]" else content

        RuntimeLog.chat("send", "session=$sid msgId=$messageId content=${content.take(80)} attachments=${attachments?.size ?: 0}")

        val existing = conversationDao.getById(sid)
        // An existing conversation keeps its title and createdAt; only the preview and updatedAt
        // change.
        conversationDao.upsert(ConversationEntity(sid, existing?.title ?: "对话", lastMessageText, "chat", now, existing?.createdAt ?: now))
        // Image URIs go only into the emitted Message; the stored row keeps the text alone.
        messageDao.upsert(MessageEntity(messageId, sid, "user", displayContent, "chat", now))
        emitMessage(messageId, sid, "user", displayContent, "chat", timestamp = now, imageDataUris = localImageUris)

        webSocketService.sendMessage(content, sid, attachments = attachments)
    }

    /**
     * Each server session is upserted with an empty last-message preview, replacing any local
     * preview; local conversations missing on the server are left alone, and failures are silent.
     */
    override suspend fun loadConversationsFromServer() {
        try {
            val response = apiService.getSessions()
            if (response.isSuccessful) {
                val sessions = response.body()?.sessions ?: return
                for (session in sessions) {
                    conversationDao.upsert(ConversationEntity(session.id, session.title, "", "chat", session.updatedAt, session.createdAt))
                }
            }
        } catch (_: Exception) {}
    }

    override suspend fun sendScreenContext(content: String) {
        webSocketService.sendScreenContext(content, currentSessionId)
    }

    override suspend fun sendVoiceInput(audioBase64: String, mode: String) {
        webSocketService.sendVoiceInput(audioBase64, currentSessionId, mode)
    }

    /**
     * Initializes the admin session by fetching the list of sessions from the server.
     * If a session with isMain=true exists, its ID is used; otherwise a fixed ID is created.
     * Persists the session ID to local DataStore.
     */
    override suspend fun initializeSession(): String {
        // 1. Try to find existing main session from server
        try {
            val response = apiService.getSessions()
            if (response.isSuccessful) {
                val sessions = response.body()?.sessions ?: emptyList()
                // isMain compared to true, so null counts as not main; the first match wins.
                val mainSession = sessions.firstOrNull { it.isMain == true }
                if (mainSession != null) {
                    currentSessionId = mainSession.id
                    preferencesDataStore.saveCurrentSessionId(mainSession.id)
                    Log.i("ChatRepository", "Found main session: ${mainSession.id}")
                    return mainSession.id
                }
            }
        } catch (_: Exception) {}

        // 2. No main session exists — fall back to a fixed ID and attempt to create one
        val fixedId = "session_admin_main"
        try {
            val createReq = CreateSessionRequest(
                id = fixedId,
                title = "主对话",
                isMain = true
            )
            // The creation result is not checked; the fixed id below is adopted whether or not the
            // server accepted it.
            apiService.createSession(createReq)
            Log.i("ChatRepository", "Created main session: $fixedId")
        } catch (e: Exception) {
            Log.w("ChatRepository", "Failed to create main session: ${e.message}")
        }
        currentSessionId = fixedId
        preferencesDataStore.saveCurrentSessionId(fixedId)
        return fixedId
    }

    // ===== Message loading =====

    /**
     * Load messages: try HTTP first, fall back to WS history_request on failure.
     */
    override suspend fun loadMessagesFromServer(sessionId: String): List<Message> = loadMessagesFromServer(sessionId, wsFallback = true)

    /** As the socket's own fallback ([wsFallback] false), a failed load returns without asking it again. */
    private suspend fun loadMessagesFromServer(sessionId: String, wsFallback: Boolean): List<Message> {
        // The id becomes current before the request, even when the load fails, and is not
        // persisted here.
        currentSessionId = sessionId
        try {
            val response = apiService.getSessionMessages(sessionId)
            if (response.isSuccessful) {
                val dtoMessages = response.body()?.messages ?: emptyList()
                // The stored value is read as a string; if it is missing or not a number, 0 is
                // used and nothing is filtered.
                val lastClearedTimestamp = preferencesDataStore.getLastClearedTimestamp().firstOrNull()?.toLongOrNull() ?: 0L
                val filteredMessages = dtoMessages.filter { it.createdAt > lastClearedTimestamp }
                ensureConversation(sessionId)

                val messages = filteredMessages.map { dto ->
                    Message(
                        id = "db_${dto.id}",
                        conversationId = sessionId,
                        role = dto.role,
                        content = dto.content,
                        msgType = dto.msgType ?: "chat",
                        timestamp = dto.createdAt
                    )
                }

                val deduped = removeWrappingDuplicates(messages)
                // The server's copies replace the session's stored rows, which hold the same
                // messages under local ids.
                messageDao.deleteByConversation(sessionId)
                for (msg in deduped) {
                    messageDao.upsert(MessageEntity(msg.id, sessionId, msg.role, msg.content, msg.msgType, msg.timestamp))
                }
                RuntimeLog.http("loadMessages", "HTTP loaded ${deduped.size} messages (${messages.size} before dedup) for session=$sessionId")
                return deduped
            }
            // HTTP failed — fallback to WS
            RuntimeLog.http("loadMessages", "HTTP failed: ${response.code()} ${response.message()}, trying WS")
            // Reached on a non-success response; when this call is itself the socket's fallback,
            // it stops here with an empty list.
            if (wsFallback) requestHistoryViaWs(sessionId, restFallback = false)
            return emptyList()
        } catch (e: Exception) {
            RuntimeLog.http("loadMessages", "HTTP error: ${e.message}, trying WS")
            if (wsFallback) requestHistoryViaWs(sessionId, restFallback = false)
            return emptyList()
        }
    }

    /**
     * The two fallbacks turn each other off: socket to HTTP passes wsFallback false and HTTP to
     * socket passes restFallback false, so at most one hop happens either way.
     */
    private suspend fun requestHistoryViaWs(sessionId: String, restFallback: Boolean = true) {
        // Waits at most 5 s for the socket. If it is still down after that, history is requested
        // over HTTP instead, unless this request is already HTTP's fallback.
        if (!webSocketService.isConnected.value) {
            // The timeout yields null, which becomes false; first returns as soon as the flag
            // turns true.
            val connected = withTimeoutOrNull(5000) {
                webSocketService.isConnected.first { it }
                true
            } ?: false
            if (!connected) {
                RuntimeLog.chat("history", "WS not connected after 5s, falling back to REST")
                if (restFallback) loadMessagesFromServer(sessionId, wsFallback = false)
                return
            }
        }
        // Only sends the request; the messages arrive later as a history_response frame.
        webSocketService.requestHistory(sessionId)
    }

    /**
     * Creates the row only when missing, so an existing conversation's preview is never changed
     * here.
     */
    private suspend fun ensureConversation(sessionId: String, lastMessage: String = "") {
        val conv = conversationDao.getById(sessionId)
        if (conv == null) {
            val now = System.currentTimeMillis()
            conversationDao.upsert(ConversationEntity(sessionId, "对话", lastMessage, "chat", now, now))
        }
    }

    // ===== Server message handler =====

    private suspend fun handleServerMessage(wsMsg: WSServerMessage) {
        // Frames with no type are ignored, and types with no branch below fall through the when
        // without effect.
        val type = wsMsg.type ?: return

        when (type) {
            "voice_transcript" -> {
                // Prefers text over content, the reverse order of the response branch.
                val content = wsMsg.text ?: wsMsg.content ?: return
                val sid = wsMsg.sessionId ?: currentSessionId ?: "default"
                val timestamp = wsMsg.timestamp ?: System.currentTimeMillis()
                val msgId = wsMsg.messageId ?: "vt_${System.currentTimeMillis()}"

                // Stored as a user message under the frame's session; unlike response, this branch
                // never switches session.
                ensureConversation(sid)
                messageDao.upsert(MessageEntity(msgId, sid, "user", content, wsMsg.msgType ?: "chat", timestamp))
                emitMessage(msgId, sid, "user", content, wsMsg.msgType ?: "chat", timestamp = timestamp)
            }
            "response" -> {
                val content = wsMsg.content ?: wsMsg.text ?: return
                val role = wsMsg.role ?: "assistant"
                val msgType = wsMsg.msgType ?: "chat"
                val messageId = wsMsg.messageId ?: "r_${System.currentTimeMillis()}"
                val sid = wsMsg.sessionId ?: currentSessionId ?: "default"

                // Switches session when none is active or the server names a new one. Earlier
                // local messages are migrated to the new id.
                if (currentSessionId == null || (wsMsg.sessionId != null && wsMsg.sessionId != currentSessionId)) {
                    changeSessionId(sid)
                }
                val timestamp = wsMsg.timestamp ?: System.currentTimeMillis()
                // The response text becomes the preview only if this call creates the
                // conversation.
                ensureConversation(sid, content)

                messageDao.upsert(MessageEntity(messageId, sid, role, content, msgType, timestamp))
                // The response is remembered so a review or multi_message arriving within 5 s can
                // delete it if it only wraps their items.
                lastResponseId = messageId
                lastResponseContent = content
                lastResponseTime = System.currentTimeMillis()
                recentParsedContents.add(content)
                lastParsedTime = System.currentTimeMillis()
                emitMessage(messageId, sid, role, content, msgType, timestamp = timestamp, shouldNotify = true)
                RuntimeLog.chat("receive", "Response msgId=$messageId role=$role msgType=$msgType content=${content.take(80)}")
            }
            "review" -> {
                // Starts a fresh list so only this frame's items are compared against the last
                // response.
                recentParsedContents.clear()
                val reviewMessages = wsMsg.reviewMessages
                if (reviewMessages != null) {
                    for (reviewMsg in reviewMessages) {
                        // Items with neither content nor text are skipped; review items are
                        // emitted but never written to Room.
                        val content = reviewMsg.content ?: reviewMsg.text ?: continue
                        val role = reviewMsg.role ?: "assistant"
                        val msgType = reviewMsg.type ?: reviewMsg.msgType ?: "action"
                        val messageId = "rv_${System.currentTimeMillis()}_${reviewMsg.hashCode()}"

                        // Prefix code blocks with their language from metadata
                        val enrichedContent = when (msgType) {
                            "code" -> {
                                val lang = reviewMsg.metadata?.language
                                // The list keeps the plain content, so the language prefix does
                                // not stop the containment checks.
                                if (lang != null) "[lang:$lang]\n$content" else content
                            }
                            else -> content
                        }

                        recentParsedContents.add(content)
                        val sid = wsMsg.sessionId ?: currentSessionId ?: "default"
                        emitMessage(messageId, sid, role, enrichedContent, msgType, shouldNotify = false)
                    }
                }
                if (recentParsedContents.isNotEmpty()) {
                    lastParsedTime = System.currentTimeMillis()
                }
                // Runs even when the frame had no items; an empty list never deletes anything.
                cleanupWrappingResponse()
            }
            "stream_start" -> {
                streamingContent = ""
                streamingMessageId = wsMsg.messageId ?: "stream_${System.currentTimeMillis()}"
                _isAssistantStreaming.value = true
                // Clearing here means only messages parsed during this stream can suppress its
                // stream_end.
                recentParsedContents.clear()
                resetStreamTimeout()
                RuntimeLog.chat("stream", "Stream start msgId=$streamingMessageId")
            }
            "stream_chunk" -> {
                val chunk = wsMsg.content ?: wsMsg.text ?: return
                streamingContent += chunk
                resetStreamTimeout()
                val msgId = streamingMessageId ?: "s_${System.currentTimeMillis()}"
                val sid = wsMsg.sessionId ?: currentSessionId ?: "default"
                // Every chunk reuses the stream's id with isStreaming true, so observers can
                // replace the growing message and no notification is raised.
                emitMessage(msgId, sid, "assistant", streamingContent, wsMsg.msgType ?: "chat", isStreaming = true)
            }
            "stream_end" -> {
                cancelStreamTimeout()
                val messageId = wsMsg.messageId ?: streamingMessageId ?: "s_${System.currentTimeMillis()}"
                // Accumulated chunks win; the frame's own content is used only when no chunk
                // arrived.
                val content = streamingContent.ifEmpty { wsMsg.content ?: wsMsg.text ?: "" }
                streamingContent = ""
                streamingMessageId = null

                val sid = wsMsg.sessionId ?: currentSessionId ?: "default"
                if (currentSessionId == null || (wsMsg.sessionId != null && wsMsg.sessionId != currentSessionId)) {
                    changeSessionId(sid)
                }
                val timestamp = wsMsg.timestamp ?: System.currentTimeMillis()

                // Suppress stream_end if individual messages were just parsed (content wraps them)
                val timeSinceParsed = System.currentTimeMillis() - lastParsedTime
                // Example: items "A" and "B" parsed 1200 ms before an end whose text is "A\nB"
                // contains both, so nothing is stored or emitted and only the streaming flag is
                // cleared; had they been parsed 3500 ms earlier, the text would be kept.
                if (timeSinceParsed < 3000 && recentParsedContents.isNotEmpty()) {
                    val allContained = recentParsedContents.all { content.contains(it) }
                    if (allContained) {
                        RuntimeLog.chat("dedup", "Suppressed stream_end wrapping, ${recentParsedContents.size} items already shown")
                        recentParsedContents.clear()
                        _isAssistantStreaming.value = false
                        return
                    }
                }
                recentParsedContents.clear()

                // Blank text is not stored, yet is still passed to emitMessage, which drops it
                // when msgType is chat.
                if (content.isNotBlank()) {
                    ensureConversation(sid, content)
                    messageDao.upsert(MessageEntity(messageId, sid, "assistant", content, wsMsg.msgType ?: "chat", timestamp))
                }
                lastResponseId = messageId
                lastResponseContent = content
                lastResponseTime = System.currentTimeMillis()
                emitMessage(messageId, sid, "assistant", content, wsMsg.msgType ?: "chat", timestamp = timestamp, shouldNotify = true)
                _isAssistantStreaming.value = false
                RuntimeLog.chat("stream", "Stream end msgId=$messageId content=${content.take(80)}")
            }
            "queued" -> {
                // A notice for observers only; it is neither stored nor notified.
                emitMessage(id = "queued_${System.currentTimeMillis()}", sessionId = wsMsg.sessionId ?: currentSessionId ?: "default", role = "system", content = "消息已加入处理队列", msgType = "system_info", shouldNotify = false)
            }
            "error" -> {
                // Resets the stream state like the timeout, so a partial answer is discarded.
                cancelStreamTimeout()
                streamingContent = ""
                streamingMessageId = null
                _isAssistantStreaming.value = false
                RuntimeLog.chat("error", "Server error: ${wsMsg.error ?: "未知错误"}")
                emitMessage(id = "err_${System.currentTimeMillis()}", sessionId = wsMsg.sessionId ?: currentSessionId ?: "default", role = "system", content = wsMsg.error ?: "未知错误", msgType = wsMsg.msgType ?: "system_info", shouldNotify = false)
            }
            "tool_progress" -> {
                // Falls back through message, detail and tool name to a fixed notice; nothing is
                // stored.
                val detail = wsMsg.toolProgress?.message ?: wsMsg.toolProgress?.detail ?: wsMsg.toolProgress?.toolName ?: "正在执行操作..."
                emitMessage(id = wsMsg.messageId ?: "tool_${System.currentTimeMillis()}", sessionId = wsMsg.sessionId ?: currentSessionId ?: "default", role = "system", content = detail, msgType = wsMsg.msgType ?: "tool_progress", shouldNotify = false)
            }
            "thinking" -> {
                // Thinking text is emitted but not stored, so it is absent after a reload from
                // Room.
                val content = wsMsg.thinkingContent ?: wsMsg.content ?: wsMsg.text ?: return
                emitMessage(id = wsMsg.messageId ?: "think_${System.currentTimeMillis()}", sessionId = wsMsg.sessionId ?: currentSessionId ?: "default", role = "assistant", content = content, msgType = wsMsg.msgType ?: "thinking", shouldNotify = false)
            }
            "history_response" -> {
                val sid = wsMsg.sessionId ?: currentSessionId ?: "default"
                if (currentSessionId == null || (wsMsg.sessionId != null && wsMsg.sessionId != currentSessionId)) {
                    changeSessionId(sid)
                }
                // Runs before the null check, so a frame without messages still creates the
                // conversation row.
                ensureConversation(sid)
                val messages = wsMsg.messages ?: return
                // Cleared messages stay out, as on the HTTP load.
                val lastClearedTimestamp = preferencesDataStore.getLastClearedTimestamp().firstOrNull()?.toLongOrNull() ?: 0L
                val parsed = messages.map { hist ->
                    Message(
                        id = hist.id ?: "hist_${System.currentTimeMillis()}_${hist.hashCode()}",
                        conversationId = sid,
                        role = hist.role ?: "system",
                        content = hist.content ?: "",
                        msgType = hist.msgType ?: "chat",
                        timestamp = hist.timestamp ?: System.currentTimeMillis()
                    )
                }.filter { it.timestamp > lastClearedTimestamp }
                val deduped = removeWrappingDuplicates(parsed)
                // Replaces the session's stored rows, then re-emits each message with
                // notifications off so observers can merge the history.
                messageDao.deleteByConversation(sid)
                for (msg in deduped) {
                    messageDao.upsert(MessageEntity(msg.id, msg.conversationId, msg.role, msg.content, msg.msgType, msg.timestamp))
                    emitMessage(msg.id, msg.conversationId, msg.role, msg.content, msg.msgType, timestamp = msg.timestamp, shouldNotify = false)
                }
                RuntimeLog.chat("history", "Loaded ${deduped.size} messages from server history")
            }
            "multi_message" -> {
                // Like review, each item is emitted but not stored, and all share the frame's
                // timestamp.
                recentParsedContents.clear()
                val multiMessages = wsMsg.multiMessages
                if (multiMessages != null) {
                    var isFirst = true
                    for (msgData in multiMessages) {
                        val content = msgData.content ?: ""
                        recentParsedContents.add(content)
                        // Only the first item may raise a notification, so one frame yields at
                        // most one.
                        emitMessage(id = "mm_${System.currentTimeMillis()}_${msgData.hashCode()}", sessionId = wsMsg.sessionId ?: currentSessionId ?: "default", role = msgData.role ?: "assistant", content = content, msgType = msgData.msgType ?: "chat", timestamp = wsMsg.timestamp ?: System.currentTimeMillis(), shouldNotify = isFirst)
                        isFirst = false
                    }
                }
                if (recentParsedContents.isNotEmpty()) {
                    lastParsedTime = System.currentTimeMillis()
                }
                cleanupWrappingResponse()
            }
        }
    }

    /**
     * Deletes the last response when it arrived no more than 5 s ago and contains at least two
     * parsed items; a single item never triggers it. Example: response "A B" then "A" and "B" 2 s
     * later, so the response row is deleted and its id emitted on messageRemovals.
     */
    private suspend fun cleanupWrappingResponse() {
        val respId = lastResponseId ?: return
        val respContent = lastResponseContent ?: return
        val timeSinceResponse = System.currentTimeMillis() - lastResponseTime
        if (timeSinceResponse <= 5000 && recentParsedContents.size >= 2) {
            val allContained = recentParsedContents.all { respContent.contains(it) }
            if (allContained) {
                messageDao.deleteById(respId)
                _messageRemovals.tryEmit(respId)
                RuntimeLog.chat("dedup", "Cleaned up wrapping response from DB and live state id=$respId")
            }
        }
    }

    // ===== Helper =====

    private fun emitMessage(
        id: String,
        sessionId: String,
        role: String,
        content: String,
        msgType: String,
        isStreaming: Boolean = false,
        timestamp: Long = System.currentTimeMillis(),
        shouldNotify: Boolean = false,
        imageDataUris: List<String> = emptyList()
    ) {
        // Blank chat text with no images is dropped before emission and notification; other
        // message types pass even when blank.
        if (content.isBlank() && msgType == "chat" && imageDataUris.isEmpty()) return
        val msg = Message(id, sessionId, role, content, msgType, timestamp, isStreaming, imageDataUris)
        // Does not suspend, so it can be called from non-suspending code such as the timeout job.
        _incomingMessages.tryEmit(msg)

        // Notifies only a finished assistant message flagged by the caller, while the app is in
        // the background after a first foreground, and once per id.
        if (shouldNotify && hasEverBeenForeground && !isAppInForeground
            && role == "assistant" && !isStreaming && id !in notifiedMessageIds
        ) {
            notifiedMessageIds.add(id)
            notificationHelper.showMessageNotification(msg)
            RuntimeLog.general("app", "Notification sent for msgId=$id")
        }
    }

    /**
     * With fewer than 3 messages nothing can wrap two others, so the list is returned as is. The
     * check compares every pair, so cost grows with the square of the list size.
     */
    private fun removeWrappingDuplicates(messages: List<Message>): List<Message> {
        if (messages.size < 3) return messages
        val toRemove = mutableSetOf<String>()
        for (m in messages) {
            // Counts other, strictly shorter, non-blank messages within 2000 ms whose text appears
            // inside this one; e.g. "Hi" at 0, "there" at 500 and "Hi there" at 800 removes the
            // third.
            val containedCount = messages.count { other ->
                other.id != m.id &&
                other.content.isNotBlank() &&
                other.content.length < m.content.length &&
                m.content.contains(other.content) &&
                abs(other.timestamp - m.timestamp) < 2000
            }
            if (containedCount >= 2) {
                toRemove.add(m.id)
            }
        }
        // The original list object is returned when nothing matched.
        return if (toRemove.isEmpty()) messages else messages.filter { it.id !in toRemove }
    }

    private fun ConversationEntity.toDomain() = Conversation(
        id = id, title = title, lastMessage = lastMessage,
        lastMessageType = lastMessageType, updatedAt = updatedAt, createdAt = createdAt
    )

    /**
     * Passes no streaming flag or image list, so those take the Message constructor's defaults.
     */
    private fun MessageEntity.toDomain() = Message(
        id = id, conversationId = conversationId, role = role,
        content = content, msgType = msgType, timestamp = timestamp
    )
}
