/*
 * Room access to the messages table, keyed by message id and grouped by conversationId. Reads are
 * a per-conversation Flow, and writes are suspend calls.
 */
package top.beltanix.cyrene.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow
import top.beltanix.cyrene.data.local.entity.MessageEntity

@Dao
interface MessageDao {
    /** Oldest first. */
    @Query("SELECT * FROM messages WHERE conversationId = :conversationId ORDER BY timestamp ASC")
    fun getByConversation(conversationId: String): Flow<List<MessageEntity>>

    /**
     * Inserts a new row or replaces the row with the same id, so saving a message twice leaves one
     * row.
     */
    @Upsert
    suspend fun upsert(message: MessageEntity)

    @Query("DELETE FROM messages WHERE id = :id")
    suspend fun deleteById(id: String)

    /**
     * Empties the table across every conversation, unlike deleteByConversation.
     */
    @Query("DELETE FROM messages")
    suspend fun deleteAll()

    @Query("DELETE FROM messages WHERE conversationId = :conversationId")
    suspend fun deleteByConversation(conversationId: String)

    /** Moves every message of one conversation to another id. */
    @Query("UPDATE messages SET conversationId = :newId WHERE conversationId = :oldId")
    suspend fun migrateConversationId(oldId: String, newId: String)
}
