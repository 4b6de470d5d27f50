/*
 * Holds one chat screen's state. The chat row is loaded into chatModelLiveData at creation, and
 * the message list always starts with an unstored header row followed by the chat's stored
 * messages in time order. Adds and deletes run as coroutine classes launched in viewModelScope,
 * each handed this view model to work on. A delayed reply is scheduled by posting runnable on the
 * main-thread handler, and onCleared removes it so no reply runs after the screen is gone.
 */
package app.message.chat

import ads.AdHelper
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.melveren.fakeallmessages.App
import com.melveren.fakeallmessages.data.model.ChatModel
import com.melveren.fakeallmessages.data.model.MessageModel
import com.melveren.fakeallmessages.data.model.type.ChatResult
import com.melveren.fakeallmessages.data.source.ChatLocalSource
import com.melveren.fakeallmessages.data.source.MessageRepository
import com.melveren.fakeallmessages.data.source.callback.OnQueryFirstAutoBotMessageListener
import com.melveren.fakeallmessages.ui.message.base.BaseChatViewModel
import kotlinx.coroutines.launch
import java.io.File

/**
 * MESSAGE_PHOTO's value 3 also appears as a literal in the image-type sets of the adapter and the
 * edit binding, so these values can't be changed here alone.
 */
const val MESSAGE_PHOTO = 3
const val MESSAGE_TYPING = 7
/**
 * The adapter also tests direction 0 and 2 by literal, and status is used directly as a drawable
 * level.
 */
const val MESSAGE_AUTHOR_RECEIVER = 1
const val MESSAGE_STATUS_PROGRESS = 1

class MessageViewModel(val chatId: Long, val adHelper: AdHelper) : BaseChatViewModel() {

    val messageListLiveData = MutableLiveData<MutableList<MessageModel>>()
    val messageRepository = MessageRepository(App.instance.database)
    val chatLocalSource = ChatLocalSource(App.instance.database)
    var chatResult: ChatResult? = null
    var delayMillis = 0L
    /**
     * Bound to the main looper, so runnable and the coroutine it launches start on the main
     * thread.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Each run launches a fresh reply coroutine rather than reusing one, so posting runnable twice
     * gives two replies.
     */
    val runnable = Runnable { viewModelScope.launch { DelayReplyCoroutine(this@MessageViewModel).invokeSuspend() } }

    /** Group chats show who of the members wrote each received row. */
    val flag get() = chatModelLiveData.value!!.isGroup

    init {
        // getChat returns null for an unknown id, which leaves the live data null and makes flag
        // throw on its first read.
        chatModelLiveData.value = chatLocalSource.getChat(chatId)
    }

    /** Stores the list's stored rows as they now are; unstored rows (header, typing) are left out. */
    fun saveMessages(messages: List<MessageModel>) {
        // addMessage replaces rows by id, so each stored row's current fields, for example an
        // edited status, overwrite what the database held.
        messages.filter { it.id != 0L }.forEach { messageRepository.addMessage(it) }
    }

    fun updateChatModel(chat: ChatModel, refresh: Boolean) {
        chatLocalSource.updateChat(chat)
        // With refresh false the chat is stored but observers are not told, so the screen keeps
        // showing the old chat object.
        if (refresh) chatModelLiveData.value = chat
    }

    /** Writes a plain placeholder image of the given "WxH" size and returns its path. */
    fun addPhoto(size: String): String {
        // For "640x480" this gives width 640 and height 480. Fewer than two parts, or a part that
        // isn't a number, throws.
        val (width, height) = size.split("x").map { it.toInt() }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        // nanoTime in the name keeps files written in quick succession apart.
        val file = File(App.instance.filesDir, "reply_${System.nanoTime()}.png")
        // PNG is lossless, so the quality argument of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.path
    }

    /** The chat's header row, always first in the list and never stored. */
    fun createMessage() = MessageModel(chatId, 0, 0)

    fun loadMessages() {
        // The header goes first, then the stored rows in the repository's time-then-id order. The
        // list is mutable so callers can add typing or new rows in place.
        messageListLiveData.value = (listOf(createMessage()) + messageRepository.getMessages(chatId)).toMutableList()
    }

    /** Only messages from you get an auto reply. */
    override fun insertMessage(message: MessageModel) {
        // The third argument is true for any row whose direction isn't 0, which means received
        // rows and dividers.
        viewModelScope.launch { AddNewMessageCoroutine(this@MessageViewModel, message, message.direction != 0).invokeSuspend() }
    }

    fun deleteMessage(message: MessageModel) {
        viewModelScope.launch { DeleteMessageCoroutine(this@MessageViewModel, message).invokeSuspend() }
    }

    fun deleteAllMessage() {
        viewModelScope.launch { DeleteAllMessageCoroutine(this@MessageViewModel).invokeSuspend() }
    }

    /**
     * The listener is called at once on the calling thread, with null when the chat has no bot
     * reply.
     */
    fun queryFirstAutoBotMessage(chatId: Long, listener: OnQueryFirstAutoBotMessageListener) =
        listener.onResult(chatLocalSource.firstAutoBotMessage(chatId))

    fun refreshChatState() {
        // Reassigning the same list makes observers redraw without changing any data. It does
        // nothing while the list is still null.
        messageListLiveData.value?.let { messageListLiveData.value = it }
    }

    /**
     * Drops a reply that was posted but hasn't run yet.
     */
    override fun onCleared() = handler.removeCallbacks(runnable)
}

/**
 * Returns a MessageViewModel whatever class is asked for, so this factory must only be used to
 * request that class.
 */
class MessageViewModelFactory(private val chatId: Long, private val adHelper: AdHelper) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>) = MessageViewModel(chatId, adHelper) as T
}
