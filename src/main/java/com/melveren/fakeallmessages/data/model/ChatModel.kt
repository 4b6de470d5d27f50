/*
 * Plain data types for chats, members, bot replies and photos. ChatModel crosses Parcel boundaries
 * by writing itself as a single Serializable, so everything it holds, including the User list,
 * must stay serializable; createFromParcel reads that object back.
 */
package com.melveren.fakeallmessages.data.model

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

class ChatModel(
    var id: Long = 0,
    var name: String = "",
    var isGroup: Boolean = false,
    var members: List<User> = emptyList(),
    var notifications: Boolean = false,
    var blocked: Boolean = false,
    var lastTime: Long = 0,
    var isBlank: Boolean = false,
    var colorIndex: Int = 0
) : Parcelable, Serializable {
    /**
     * The whole object, members included, goes in as one serialized value.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeSerializable(this)

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<ChatModel> {
        override fun createFromParcel(source: Parcel) = source.readSerializable() as ChatModel
        override fun newArray(size: Int) = arrayOfNulls<ChatModel>(size)
    }
}

class User(var id: Long = 0, var name: String = "") : Serializable

class AutoBotMessage(val id: Long, val chatId: Long, val content: String)

class PhotoModel(val path: String, val type: Int, val chatId: Long)
