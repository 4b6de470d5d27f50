/*
 * Small view helpers: duration text in minutes and seconds, and the avatar layout, which depends
 * on whether the chat is a group.
 */
package com.melveren.fakeallmessages.ui.utils

import android.view.View
import android.widget.ImageView
import com.melveren.fakeallmessages.R
import com.melveren.fakeallmessages.data.model.ChatModel
import com.squareup.picasso.Picasso

object TimeUtil {
    /**
     * Whole minutes, then seconds padded to two digits: 75 gives "1:15" and 10 gives "0:10".
     */
    fun format(seconds: Int) = "%d:%02d".format(seconds / 60, seconds % 60)
}

object ViewUtils {
    fun formatDuration(seconds: Int) = TimeUtil.format(seconds)

    /**
     * A group shows the two member images and hides the friend icon, and a single chat does the
     * reverse. Every visible image gets the same default avatar drawable.
     */
    fun loadChatAvatar(group: View, friendIcon: ImageView, member1: ImageView, member2: ImageView, chat: ChatModel, imageLoader: Picasso) {
        group.visibility = if (chat.isGroup) View.VISIBLE else View.GONE
        friendIcon.visibility = if (chat.isGroup) View.GONE else View.VISIBLE
        for (view in if (chat.isGroup) listOf(member1, member2) else listOf(friendIcon)) {
            imageLoader.load(R.drawable.ic_avatar).into(view)
        }
    }
}
