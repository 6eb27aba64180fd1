package top.beltanix.cyrene.domain.model

/**
 * 会话的领域模型。
 */
data class Conversation(
    val id: String,
    val title: String,
    val lastMessage: String?,
    val lastMessageType: String?,
    val updatedAt: Long,
    val createdAt: Long,
)
