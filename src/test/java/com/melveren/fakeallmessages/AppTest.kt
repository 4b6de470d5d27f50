/*
 * Base for Robolectric tests. start stores a chat and its messages, then launches MainActivity and
 * returns the fragment it shows. Helpers drain or advance the main looper, find views, popup items
 * and dialogs, and poll until background work lands in the list.
 */
package com.melveren.fakeallmessages

import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.message.chat.MessageViewModel
import com.melveren.fakeallmessages.data.model.ChatModel
import com.melveren.fakeallmessages.data.model.MessageModel
import com.melveren.fakeallmessages.data.source.ChatLocalSource
import com.melveren.fakeallmessages.data.source.MessageRepository
import com.melveren.fakeallmessages.ui.message.chat.MessageFragment
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Starts the app as its host does and drives its screens. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var activity: MainActivity
    /**
     * Each access builds a new source over the app database.
     */
    val chats get() = ChatLocalSource(App.instance.database)
    val repository get() = MessageRepository(App.instance.database)

    /** Stores the chat and its messages, then opens the app, which shows the most recent chat. */
    fun start(chat: ChatModel? = null, vararg messages: MessageModel): MessageFragment {
        chat?.let { chats.addChat(it) }
        // Each message takes the chat's id, so chat must not be null when messages are passed. The
        // id returned by addMessage is written back, so tests can match rows against stored
        // messages.
        messages.forEach { it.chatId = chat!!.id; it.id = repository.addMessage(it) }
        // setup() runs the activity through create, start and resume.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return screen()
    }

    /**
     * Runs everything queued on the main looper, such as posted UI updates.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Moves the looper clock forward so delayed handler messages fire, such as the typing timeout
     * or a reply.
     */
    fun later(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Suppress("UNCHECKED_CAST")
    fun <T> screen() = activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment as T

    fun <T : View> view(id: Int): T = activity.findViewById(id)

    fun click(id: Int) = view<View>(id).performClick().also { idle() }

    /**
     * Tries up to 300 times with 10 ms sleeps, so it gives up after roughly three seconds plus the
     * idle time.
     */
    fun waitFor(done: () -> Boolean) {
        repeat(300) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /**
     * Same cast as in the app, and it throws if the screen's view model is not a MessageViewModel.
     */
    val MessageFragment.viewModel get() = messageViewModel as MessageViewModel
    val MessageFragment.rows get() = messageChatAdapter.messages

    /** A send from you finishes after a database read off the main thread. */
    fun MessageFragment.waitRows(count: Int) = waitFor { rows.size == count }

    /**
     * Throws if that row has not been laid out in the RecyclerView.
     */
    fun MessageFragment.row(position: Int) = binding!!.recyclerView.findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Expects every row to contain myTextViewMessage.
     */
    fun MessageFragment.texts() = rows.indices.map { row(it).findViewById<TextView>(R.id.myTextViewMessage).text.toString() }

    fun stored(chat: ChatModel) = repository.getMessages(chat.id)

    fun popupItems(): ListView {
        // Depth-first search for the first ListView inside the latest popup's content.
        fun find(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(shadowOf(activity.application).latestPopupWindow.contentView)!!
    }

    fun popupTitles() = popupItems().adapter.let { a -> (0 until a.count).map { (a.getItem(it) as MenuItem).title.toString() } }

    /**
     * Clicks the item whose title matches the given string resource.
     */
    fun popup(title: Int) = popupItems().performItemClick(null, popupTitles().indexOf(activity.getString(title)), 0).also { idle() }

    /** Like or send, then the send/receive menu's choice. */
    fun send(choice: Int = R.string.send) {
        click(R.id.myButtonLikeOrSend)
        popup(choice)
    }

    /**
     * The most recent dialog, cast to an AppCompat AlertDialog.
     */
    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    fun dialogText(id: Int) = dialog().findViewById<TextView>(id)!!.text.toString()

    fun dialogButton(which: Int) = dialog().getButton(which).performClick().also { idle() }

    fun dialogItem(position: Int) = dialog().listView.performItemClick(null, position, 0).also { idle() }

    /**
     * A text message (type 1) at time 1. start replaces its chat id, and the side goes in
     * authorId.
     */
    fun text(content: String, direction: Int = 0) = MessageModel(0, 1, 1, content = content, authorId = direction)
}
