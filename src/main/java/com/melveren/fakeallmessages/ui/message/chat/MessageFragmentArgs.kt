/*
 * Holds the chat screen's navigation arguments and its route to chat info. fromBundle throws if
 * "chat" is missing. The route uses the destination id itself as its action id and passes isGroup
 * and chatId.
 */
package com.melveren.fakeallmessages.ui.message.chat

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.NavArgs
import androidx.navigation.NavDirections
import com.melveren.fakeallmessages.R
import com.melveren.fakeallmessages.data.model.ChatModel

class MessageFragmentArgs(val chat: ChatModel) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = MessageFragmentArgs(bundle.getParcelable("chat")!!)
    }
}

object MessageFragmentDirections {
    fun actionMessageFragmentToChatInfoFragment(isGroup: Boolean, chatId: Long) = object : NavDirections {
        override fun getActionId() = R.id.chatInfoFragment

        override fun getArguments() = bundleOf("isGroup" to isGroup, "chatId" to chatId)
    }
}
