/*
 * Contract for the chat backend: sending text, voice and screen-context input, observing incoming
 * messages and deletion ids, and tracking the WebSocket connection state, errors and assistant
 * streaming. It also manages the current session id and the conversation list, loads data from the
 * server, and receives app foreground and background signals.
 */
package top.beltanix.cyrene.domain.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import top.beltanix.cyrene.data.remote.dto.WSAttachment
import top.beltanix.cyrene.domain.model.Conversation
import top.beltanix.cyrene.domain.model.Message

interface ChatRepository {
    /**
     * Callers sending plain text can omit both attachment arguments, as SendMessageUseCase does.
     */
    suspend fun sendMessage(content: String, sessionId: String?, attachments: List<WSAttachment>? = null, localImageUris: List<String> = emptyList())
    suspend fun sendVoiceInput(audioBase64: String, mode: String = "voice_msg")
    suspend fun sendScreenContext(content: String)
    fun observeMessages(): Flow<Message>
    val connectionState: StateFlow<Boolean>
    val connectionError: StateFlow<String?>
    val messageClearEvents: Flow<Unit>
    /** 消息删除事件流（被删除消息的 id）*/
    val messageRemovals: Flow<String>
    suspend fun connectWebSocket(sessionId: String?)
    suspend fun ensureConnected()
    suspend fun reconnectWebSocket()
    fun onAppForeground()
    fun onAppBackground()
    suspend fun loadConversationsFromServer()
    suspend fun loadMessagesFromServer(sessionId: String): List<Message>
    val isAssistantStreaming: StateFlow<Boolean>
    val conversations: Flow<List<Conversation>>
    suspend fun clearLocalMessages()
    suspend fun initializeSession(): String
    var currentSessionId: String?
    suspend fun deleteConversation(id: String)
    suspend fun getMessages(conversationId: String): Flow<List<Message>>
}
