/*
 * Reads and writes chats and their members. Every read goes through query, which orders chats
 * newest first by last_time and then id, and then loads each chat's members in insertion order.
 * Because of that ordering, latestChat is simply the first row. Column reads are by position and
 * follow the CREATE TABLE order.
 */
package com.melveren.fakeallmessages.data.source

import android.content.ContentValues
import com.melveren.fakeallmessages.data.model.AutoBotMessage
import com.melveren.fakeallmessages.data.model.ChatModel
import com.melveren.fakeallmessages.data.model.User
import com.melveren.fakeallmessages.data.model.type.ChatResult

class ChatLocalSource(private val database: AppDatabase) {

    /**
     * Null when no chat has that id.
     */
    fun fetchLatest(chatId: Long) = getChat(chatId)?.let { ChatResult(it) }

    fun getChat(id: Long) = query("id = ?", arrayOf(id.toString())).firstOrNull()

    fun latestChat() = query(null, null).firstOrNull()

    fun addChat(chat: ChatModel): Long {
        val db = database.writableDatabase
        // The new row id is written back to the chat before the members are inserted, so each
        // member row can point at it.
        chat.id = db.insert("chats", null, values(chat))
        chat.members.forEach { member ->
            member.id = db.insert("members", null, ContentValues().apply {
                put("chat_id", chat.id)
                put("name", member.name)
            })
        }
        return chat.id
    }

    /**
     * Returns the number of changed rows. Members are not touched here.
     */
    fun updateChat(chat: ChatModel) =
        database.writableDatabase.update("chats", values(chat), "id = ?", arrayOf(chat.id.toString()))

    /**
     * Ordered by id with a limit of 1, so this gives the earliest inserted reply. Columns are read
     * as id, chat_id, content.
     */
    fun firstAutoBotMessage(chatId: Long) = database.readableDatabase.query(
        "auto_bot_messages", null, "chat_id = ?", arrayOf(chatId.toString()), null, null, "id", "1"
    ).use { c -> if (c.moveToFirst()) AutoBotMessage(c.getLong(0), c.getLong(1), c.getString(2)) else null }

    private fun values(chat: ChatModel) = ContentValues().apply {
        put("name", chat.name)
        // ContentValues stores the Boolean fields as 0 or 1, which the reader turns back with !=
        // 0.
        put("is_group", chat.isGroup)
        put("notifications", chat.notifications)
        put("blocked", chat.blocked)
        put("last_time", chat.lastTime)
        put("is_blank", chat.isBlank)
        put("color_index", chat.colorIndex)
    }

    private fun query(selection: String?, args: Array<String>?): List<ChatModel> {
        val db = database.readableDatabase
        // Two chats with the same last_time come out with the higher id first.
        val chats = db.query("chats", null, selection, args, null, null, "last_time DESC, id DESC").use { c ->
            generateSequence {
                // The sequence stops at the first null, which comes when the cursor passes its
                // last row. toList runs inside use, while the cursor is still open.
                if (c.moveToNext()) ChatModel(
                    c.getLong(0), c.getString(1), c.getInt(2) != 0, emptyList(), c.getInt(3) != 0,
                    c.getInt(4) != 0, c.getLong(5), c.getInt(6) != 0, c.getInt(7)
                ) else null
            }.toList()
        }
        // Runs one more query per chat, filling members in place on the models just built.
        chats.forEach { chat ->
            chat.members = db.query("members", null, "chat_id = ?", arrayOf(chat.id.toString()), null, null, "id").use { c ->
                generateSequence { if (c.moveToNext()) User(c.getLong(0), c.getString(2)) else null }.toList()
            }
        }
        return chats
    }
}
