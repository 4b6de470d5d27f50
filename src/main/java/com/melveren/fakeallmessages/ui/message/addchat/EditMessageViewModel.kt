/*
 * Edits one stored message. The fragment's arguments carry the message id and its chat, and a
 * factory builds the view model from both ids. loadMessage fills the chat LiveData and then the
 * message LiveData; saveMessage and deleteMessage write through the repository and then set
 * finished. The listener classes connect the fragment's member list, sticker dialog and delete
 * dialog to that same view model. editViewModel calls ViewModelProvider(this) without a factory,
 * so it only returns the instance the fragment already created with EditMessageViewModelFactory;
 * the default factory cannot build this constructor.
 */
package com.melveren.fakeallmessages.ui.message.addchat

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavArgs
import com.melveren.fakeallmessages.App
import com.melveren.fakeallmessages.R
import com.melveren.fakeallmessages.data.model.ChatModel
import com.melveren.fakeallmessages.data.model.MessageModel
import com.melveren.fakeallmessages.data.source.ChatLocalSource
import com.melveren.fakeallmessages.data.source.MessageRepository
import com.melveren.fakeallmessages.listener.OnItemClickListener
import com.melveren.fakeallmessages.ui.dialog.StickerDialogFragment
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

/**
 * fromBundle uses the keys "messageId" and "chat", the same keys MessageMenuListener puts in its
 * bundle. A missing "chat" throws at the !!, while Bundle.getLong gives 0 for a missing id.
 */
class AddOrEditMessageFragmentArgs(val messageId: Long, val chat: ChatModel) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = AddOrEditMessageFragmentArgs(bundle.getLong("messageId"), bundle.getParcelable("chat")!!)
    }
}

/**
 * The context is only read here, to fetch the chat colour array, and is not kept as a field.
 */
class EditMessageViewModel(private val messageId: Long, private val chatId: Long, context: Context) : ViewModel() {
    private val repository = MessageRepository(App.instance.database)
    val message = MutableLiveData<MessageModel>()
    val chat = MutableLiveData<ChatModel>()
    val finished = MutableLiveData<Boolean>()
    val colors: IntArray = context.resources.getIntArray(R.array.chat_colors)

    /** The chat first: the message's observers read it. */
    fun loadMessage() {
        chat.value = ChatLocalSource(App.instance.database).getChat(chatId)
        message.value = repository.getMessage(messageId)
    }

    /**
     * message.value!! throws unless loadMessage has already run. finished is set only after
     * addMessage returns, so the screen's observer sees the write as done.
     */
    fun saveMessage() {
        repository.addMessage(message.value!!)
        finished.value = true
    }

    /**
     * Has the same precondition as saveMessage: a message must be loaded before this is called.
     */
    fun deleteMessage() {
        repository.deleteMessage(message.value!!)
        finished.value = true
    }
}

/**
 * modelClass is ignored and an EditMessageViewModel is always returned. A request for any other
 * class passes this unchecked cast and fails later with a ClassCastException where the result is
 * used.
 */
class EditMessageViewModelFactory(private val messageId: Long, private val chatId: Long, private val context: Context) :
    ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>) = EditMessageViewModel(messageId, chatId, context) as T
}

private val AddOrEditMessageFragment.editViewModel get() = ViewModelProvider(this)[EditMessageViewModel::class.java]

/**
 * notifyDataSetChanged rebinds every row, so the previously selected member loses its mark as
 * well.
 */
class MemberSelectListener(private val fragment: AddOrEditMessageFragment) : OnItemClickListener {
    override fun onItemClick(view: View?, position: Int) {
        fragment.selectMemberAdapter.selectedPosition = position
        fragment.selectMemberAdapter.notifyDataSetChanged()
    }
}

class StickerSelectListener(private val fragment: AddOrEditMessageFragment) : StickerDialogFragment.OnStickerSelectedListener {
    override fun onStickerSelected(path: String) {
        val message = fragment.editViewModel.message
        // The same object is mutated and then assigned back, because setting value again is what
        // makes observers run with the new content.
        message.value = message.value!!.also { it.content = path }
    }
}

/**
 * Only closes the dialog, so the message is kept.
 */
class CancelDeleteListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = dialog.dismiss()
}

/**
 * Deletes the loaded message; the finished flag that deleteMessage sets takes the screen from
 * there.
 */
class AgreeDeleteListener(private val fragment: AddOrEditMessageFragment) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = fragment.editViewModel.deleteMessage()
}

/**
 * Picasso loads the drawable resource into this view. callback may be null when no completion
 * handling is needed.
 */
fun ImageView.loadImage(resId: Int, callback: Callback?) = Picasso.get().load(resId).into(this, callback)
