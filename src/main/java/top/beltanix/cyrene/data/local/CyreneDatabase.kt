/*
 * Room database with the conversations and messages tables at schema version 1. AppModule opens it
 * once as cyrene.db and exposes its two DAOs as singletons.
 */
package top.beltanix.cyrene.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import top.beltanix.cyrene.data.local.dao.ConversationDao
import top.beltanix.cyrene.data.local.dao.MessageDao
import top.beltanix.cyrene.data.local.entity.ConversationEntity
import top.beltanix.cyrene.data.local.entity.MessageEntity

@Database(entities = [ConversationEntity::class, MessageEntity::class], version = 1, exportSchema = false)
abstract class CyreneDatabase : RoomDatabase() {
    abstract fun conversationDao(): ConversationDao
    abstract fun messageDao(): MessageDao
}
