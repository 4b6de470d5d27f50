/*
 * Listeners that connect MessageFragment's widgets and menus to its MessageViewModel. Typing state
 * runs through the fragment's typingHandler: a touch starts it, and both the delay and the
 * keyboard closing end it. A draft in pendingMessage, from a sticker or voice, decides whether the
 * like button shows. Sending goes through the send/receive menu: sending from you waits for an ad,
 * and receiving in a group first asks which member sent it.
 */
package com.melveren.fakeallmessages.ui.message.chat

import ads.AdListener
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import app.message.chat.MESSAGE_AUTHOR_RECEIVER
import app.message.chat.MessageViewModel
import com.melveren.fakeallmessages.R
import com.melveren.fakeallmessages.data.model.MessageModel
import com.melveren.fakeallmessages.listener.OnItemClickListener
import com.melveren.fakeallmessages.ui.dialog.StickerDialogFragment
import com.melveren.fakeallmessages.ui.utils.ViewUtils
import com.squareup.picasso.Picasso
import java.util.Date

/**
 * The cast throws if the fragment's view model is not a MessageViewModel.
 */
private val MessageFragment.viewModel get() = messageViewModel as MessageViewModel

/** A touch on the input starts the typing state; it ends after typingDelayMillis if nothing was typed. */
class TouchListener(private val fragment: MessageFragment) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // setIsTyping(true) is undone later by the delayed handler message queued below.
        fragment.binding?.setIsTyping(true)
        fragment.binding?.myEditTextType?.isSingleLine = false
        fragment.typingHandler.sendEmptyMessageDelayed(0, fragment.typingDelayMillis)
        // Returning false lets the EditText still handle the touch itself, for focus and cursor.
        return false
    }
}

/** When the keyboard closes, the input goes back to its resting state. */
class LayoutListener(private val fragment: MessageFragment) : ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Remembers the last measurement, so only a change from shown to hidden triggers the reset.
     */
    private var keyboardShown = false

    override fun onGlobalLayout() {
        val root = fragment.binding?.root ?: return
        // The keyboard counts as shown when it takes more than a quarter of the window. With a
        // root view 2000 high and this view 1200, the gap of 800 is above 500, so shown is true.
        val shown = root.rootView.height - root.height > root.rootView.height / 4
        if (keyboardShown && !shown) fragment.typingHandler.sendEmptyMessage(fragment.handlerWhatEditing)
        keyboardShown = shown
    }
}

class TextWatcherListener(private val fragment: MessageFragment) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // The like button shows only when the input is empty and no draft is pending; a sticker or
        // voice draft keeps send.
        fragment.binding?.setIsLike(s.isNullOrEmpty() && fragment.pendingMessage == null)
    }
}

class SeekListener(private val fragment: MessageFragment) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        fragment.binding?.voiceProgressText?.text = ViewUtils.formatDuration(progress)
        // Voice drafts keep their length as seconds in text: progress 75 stores "75" and displays
        // "1:15".
        fragment.pendingMessage?.content = progress.toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}

class MessageMenuListener(private val fragment: MessageFragment, private val position: Int) :
    PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        // position indexes the list as it is at click time, and the !! throws if the list was
        // never loaded.
        val message = fragment.viewModel.messageListLiveData.value!![position]
        when (item.itemId) {
            // Both menu entries delete the message.
            R.id.action_remove_message, R.id.action_delete -> fragment.viewModel.deleteMessage(message)
            R.id.action_update_message -> fragment.findNavController().navigate(
                R.id.addOrEditMessageFragment,
                bundleOf("messageId" to message.id, "chat" to fragment.viewModel.chatModelLiveData.value)
            )
            R.id.action_time -> fragment.showTimeDivideDialog(message)
        }
        return true
    }
}

class SendReceiveMenuListener(private val fragment: MessageFragment, private val message: MessageModel) :
    PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        // Sending from you waits for an ad before it goes out. Receiving skips the ad and, in a
        // group, first asks which member sent the message.
        if (item.itemId == R.id.action_send) {
            message.direction = 0
            fragment.showAdForMessage(message)
        } else {
            message.direction = MESSAGE_AUTHOR_RECEIVER
            if (fragment.viewModel.chatModelLiveData.value!!.isGroup) fragment.selectSender(message) else fragment.sendMessage(message)
        }
        return true
    }
}

/**
 * Stores the chosen member on the message before it is sent.
 */
class MemberSelectListener(private val fragment: MessageFragment, private val message: MessageModel) : OnItemClickListener {
    override fun onItemClick(view: View?, position: Int) {
        message.memberPosition = position
        fragment.sendMessage(message)
    }
}

class InfoMenuListener(private val fragment: MessageFragment) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_delete_all -> fragment.deleteAllMessages()
            R.id.action_add_time -> fragment.showTimeDivideDialog(null)
            R.id.action_chat_info -> fragment.openChatDestination()
        }
        return true
    }
}

/** After the ad, a call screen for this chat that one button ends. */
open class CallAdListener(private val fragment: MessageFragment, private val video: Boolean = false) : AdListener {
    /**
     * The dialog cannot be cancelled, and its single button has no listener, so pressing it only
     * dismisses the dialog.
     */
    override fun onAdFinished(reData: Boolean) {
        AlertDialog.Builder(fragment.requireContext())
            .setTitle(fragment.viewModel.chatModelLiveData.value!!.name)
            .setMessage(if (video) R.string.video_call else R.string.voice_call)
            .setCancelable(false)
            .setPositiveButton(R.string.end_call, null)
            .show()
    }
}

class VideoCallAdListener(fragment: MessageFragment) : CallAdListener(fragment, true)

/**
 * The message is sent only once the ad reports it has finished.
 */
class SendMessageAdListener(private val fragment: MessageFragment, private val message: MessageModel) : AdListener {
    override fun onAdFinished(reData: Boolean) = fragment.sendMessage(message)
}

class StickerSelectListener(private val fragment: MessageFragment) : StickerDialogFragment.OnStickerSelectedListener {
    override fun onStickerSelected(path: String) {
        // Builds a sticker draft (type 5) with a 1:1 ratio and no member (-1). The send/receive
        // menu later sets its direction.
        fragment.pendingMessage = MessageModel(fragment.viewModel.chatId, 5, Date().time, -1, 0, path, "1:1", 0, 2, false)
        fragment.binding?.run {
            myLayoutImagePreview.visibility = View.VISIBLE
            myLayoutVoice.visibility = View.GONE
            myImageViewPreview.visibility = View.VISIBLE
            // Stickers are read from the app's assets, so the path is relative to the asset
            // folder.
            Picasso.get().load("file:///android_asset/$path").into(myImageViewPreview)
            // Forces send instead of like while the sticker draft is pending.
            setIsLike(false)
        }
    }
}
