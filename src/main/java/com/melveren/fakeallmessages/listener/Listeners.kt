/*
 * Callback interfaces for a row click with its position, a chosen member, and a picked time
 * wrapped in a message.
 */
package com.melveren.fakeallmessages.listener

import android.view.View
import com.melveren.fakeallmessages.data.model.MessageModel
import com.melveren.fakeallmessages.data.model.User

interface OnItemClickListener {
    fun onItemClick(view: View?, position: Int)
}

interface SendCallback {
    fun onUserSelected(user: User?)
}

interface TimeSelectListener {
    fun onSelected(messageModel: MessageModel)
}
