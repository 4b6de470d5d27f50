/*
 * Shared base for the chat screens. A subclass must assign messageViewModel before it calls
 * initBaseView or any sender callback runs. initBaseView ties chat updates to the view lifecycle
 * and passes each one to updateChatUi. Choosing a sender through SendCallback inserts a like
 * message (type 2) from that sender into the current chat.
 */
package com.melveren.fakeallmessages.ui.message.base

import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.LinearLayoutManager
import app.message.chat.MESSAGE_AUTHOR_RECEIVER
import com.melveren.fakeallmessages.R
import com.melveren.fakeallmessages.data.model.ChatModel
import com.melveren.fakeallmessages.data.model.MessageModel
import com.melveren.fakeallmessages.data.model.User
import com.melveren.fakeallmessages.data.model.type.ChatResult
import com.melveren.fakeallmessages.listener.SendCallback
import com.melveren.fakeallmessages.ui.BaseFragment
import com.squareup.picasso.Picasso
import java.util.Date

abstract class BaseChatViewModel : ViewModel() {
    val chatModelLiveData = MutableLiveData<ChatModel>()

    abstract fun insertMessage(message: MessageModel)
}

abstract class BaseChatFragment : BaseFragment(), SendCallback {
    /**
     * Must be assigned before initBaseView or onUserSelected runs, or the lateinit access throws.
     */
    lateinit var messageViewModel: BaseChatViewModel
    val adHelper get() = mainActivity.adHelper
    val mainActivity get() = mainActivity()
    val preferences get() = appSettings()
    val imageLoader: Picasso get() = Picasso.get()
    var chatLayoutManager: LinearLayoutManager? = null

    fun initBaseView() {
        // viewLifecycleOwner removes this observer when the view is destroyed, so a recreated view
        // does not add duplicate observers.
        messageViewModel.chatModelLiveData.observe(viewLifecycleOwner) { updateChatUi(it) }
    }

    abstract fun updateChatUi(chatModel: ChatModel)

    abstract fun sendMediaMessage(path: String, ratio: String, messageType: ChatResult)

    /** Hands the sender to the callback; null stands for you. */
    fun selectUser(user: User?, callback: SendCallback) = callback.onUserSelected(user)

    override fun onUserSelected(user: User?) {
        // Throws if the chat LiveData is still empty.
        val chat = messageViewModel.chatModelLiveData.value!!
        messageViewModel.insertMessage(
            MessageModel(chat.id, 2, Date().time, chat.members.indexOf(user), 0, "", "", 0, if (user == null) 0 else MESSAGE_AUTHOR_RECEIVER, false)
        )
    }

    /**
     * Shown instead of sending when the chat has no one to pick as sender.
     */
    fun handleNoMembers() = Toast.makeText(mainActivity, R.string.no_members, Toast.LENGTH_SHORT).show()
}
