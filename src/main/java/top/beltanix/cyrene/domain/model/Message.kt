package top.beltanix.cyrene.domain.model

/**
 * 消息的领域模型。
 */
data class Message(
    val id: String,
    val conversationId: String,
    val role: String,
    val content: String,
    val msgType: String,
    val timestamp: Long,
    val isStreaming: Boolean = false,
    val imageDataUris: List<String> = emptyList(),
)
