/*
 * Room access to the conversations table. getAll is a Flow that emits again whenever the table
 * changes, while the id lookup, upsert and delete are one-shot suspend calls; getById returns null
 * for an unknown id.
 */
package top.beltanix.cyrene.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow
import top.beltanix.cyrene.data.local.entity.ConversationEntity

@Dao
interface ConversationDao {
    /** Newest first. */
    @Query("SELECT * FROM conversations ORDER BY updatedAt DESC")
    fun getAll(): Flow<List<ConversationEntity>>

    @Query("SELECT * FROM conversations WHERE id = :id")
    suspend fun getById(id: String): ConversationEntity?

    @Upsert
    suspend fun upsert(conversation: ConversationEntity)

    @Query("DELETE FROM conversations WHERE id = :id")
    suspend fun deleteById(id: String)
}
