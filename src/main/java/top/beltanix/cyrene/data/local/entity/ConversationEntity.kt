package top.beltanix.cyrene.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per conversation (session); the id is the server's session id.
 */
@Entity(tableName = "conversations")
data class ConversationEntity(
    @PrimaryKey val id: String,
    val title: String,
    val lastMessage: String?,
    val lastMessageType: String?,
    val updatedAt: Long,
    val createdAt: Long,
)
