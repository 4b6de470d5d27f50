/*
 * Stores and reads message rows and photo records. addMessage serves as both insert and update:
 * with id 0 the database assigns a new id, otherwise the row with that id is replaced whole. Reads
 * return rows ordered by time, then id, mapped by column position into MessageModel.
 */
package com.melveren.fakeallmessages.data.source

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.melveren.fakeallmessages.data.model.MessageModel
import com.melveren.fakeallmessages.data.model.PhotoModel

class MessageRepository(private val database: AppDatabase) {

    /** Stores a new message, or replaces the stored one with the same id; returns its id. */
    fun addMessage(message: MessageModel): Long {
        val values = ContentValues().apply {
            // Leaving id out lets autoincrement pick one; an id of 12 replaces row 12, or creates
            // it if it is missing.
            if (message.id != 0L) put("id", message.id)
            put("chat_id", message.chatId)
            put("type", message.type)
            put("time", message.time)
            put("member_position", message.memberPosition)
            put("status", message.status)
            put("content", message.content)
            put("dimension_ratio", message.dimensionRatio)
            put("value", message.value)
            put("direction", message.direction)
            put("read", message.read)
        }
        // Returns the row id, or -1 when the insert fails.
        return database.writableDatabase.insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun deleteMessage(message: MessageModel) =
        database.writableDatabase.delete("messages", "id = ?", arrayOf(message.id.toString()))

    /**
     * Returns the number of deleted rows.
     */
    fun deleteAllMessages(chatId: Long) =
        database.writableDatabase.delete("messages", "chat_id = ?", arrayOf(chatId.toString()))

    fun addPhotoMessage(photo: PhotoModel): Long {
        val values = ContentValues().apply {
            put("path", photo.path)
            put("type", photo.type)
            put("chat_id", photo.chatId)
        }
        return database.writableDatabase.insert("photos", null, values)
    }

    fun getMessages(chatId: Long) = query("chat_id = ?", chatId)

    fun getMessage(id: Long) = query("id = ?", id).firstOrNull()

    /**
     * Rows with equal time keep their insertion order through the id tiebreak.
     */
    private fun query(selection: String, arg: Long): MutableList<MessageModel> =
        database.readableDatabase.query("messages", null, selection, arrayOf(arg.toString()), null, null, "time, id").use { c ->
            generateSequence { if (c.moveToNext()) toMessage(c) else null }.toMutableList()
        }

    /**
     * Positions follow CREATE TABLE: 1 is chat_id through 10 is read, and column 9 goes in as
     * authorId to set direction. Column 0 is applied afterwards as id.
     */
    private fun toMessage(c: Cursor) = MessageModel(
        c.getLong(1), c.getInt(2), c.getLong(3), c.getInt(4), c.getInt(5), c.getString(6), c.getString(7),
        c.getInt(8), c.getInt(9), c.getInt(10) != 0
    ).also { it.id = c.getLong(0) }
}
