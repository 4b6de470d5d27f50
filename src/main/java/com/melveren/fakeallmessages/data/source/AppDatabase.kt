/*
 * Creates the SQLite schema: chats, their members, messages, photos and bot replies, each linked
 * to a chat by chat_id. Booleans are kept as INTEGER 0 or 1. The readers fetch columns by
 * position, so column order here must match them.
 */
package com.melveren.fakeallmessages.data.source

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class AppDatabase(context: Context) : SQLiteOpenHelper(context, "fake_messages.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE chats(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, is_group INTEGER, notifications INTEGER, blocked INTEGER, last_time INTEGER, is_blank INTEGER, color_index INTEGER)")
        db.execSQL("CREATE TABLE members(id INTEGER PRIMARY KEY AUTOINCREMENT, chat_id INTEGER, name TEXT)")
        db.execSQL("CREATE TABLE messages(id INTEGER PRIMARY KEY AUTOINCREMENT, chat_id INTEGER, type INTEGER, time INTEGER, member_position INTEGER, status INTEGER, content TEXT, dimension_ratio TEXT, value INTEGER, direction INTEGER, read INTEGER)")
        db.execSQL("CREATE TABLE photos(id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT, type INTEGER, chat_id INTEGER)")
        db.execSQL("CREATE TABLE auto_bot_messages(id INTEGER PRIMARY KEY AUTOINCREMENT, chat_id INTEGER, content TEXT)")
    }

    /**
     * Does nothing, so raising the version number alone changes no tables.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}
