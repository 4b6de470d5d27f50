/*
 * Hand-written bindings for the chat screen, built on ViewDataBinding. PlainBinding turns off the
 * library's variable and field-change handling, so nothing updates by itself.
 * FragmentMessageBinding's setters store a value and redraw at once, and invalidateAll simply
 * redraws. Views are looked up by id once, at construction.
 */
package com.melveren.fakeallmessages.databinding

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import app.message.chat.MessageViewModel
import com.melveren.fakeallmessages.R

/** A binding written by hand, as no data binding compiler runs in this build: views by id, variables applied at once. */
abstract class PlainBinding(root: View) : ViewDataBinding(null as Any?, root, 0) {
    /**
     * Reporting no change means no observed field ever triggers a rebind.
     */
    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int) = false

    /**
     * False tells the library that no variable id is known here.
     */
    override fun setVariable(variableId: Int, value: Any?) = false

    /**
     * The library never sees a pending rebind, since redraws already happen inside the setters.
     */
    override fun hasPendingBindings() = false

    /**
     * Redraws right away rather than scheduling a rebind.
     */
    override fun invalidateAll() = executeBindings()

    /**
     * T is taken from the receiving property's type, so a view of a different class throws
     * ClassCastException there.
     */
    fun <T : View> find(id: Int): T = root.findViewById(id)
}

class FragmentMessageBinding(root: View) : PlainBinding(root) {
    val myLayoutRoot: View = find(R.id.myLayoutRoot)
    val myButtonBack: View = find(R.id.myButtonBack)
    val myLayoutAvatar: View = find(R.id.myLayoutAvatar)
    val myImageViewFriendIcon: ImageView = find(R.id.myImageViewFriendIcon)
    val myLayoutGroup: View = find(R.id.myLayoutGroup)
    val myImageViewMember1: ImageView = find(R.id.myImageViewMember1)
    val myImageViewMember2: ImageView = find(R.id.myImageViewMember2)
    val myButtonCall: View = find(R.id.myButtonCall)
    val myButtonVideoCall: View = find(R.id.myButtonVideoCall)
    val myButtonInfo: View = find(R.id.myButtonInfo)
    val myTextViewTurnNotification: TextView = find(R.id.myTextViewTurnNotification)
    val recyclerView: RecyclerView = find(R.id.recyclerView)
    val myLayoutBlock: View = find(R.id.myLayoutBlock)
    val blockTitle: TextView = find(R.id.blockTitle)
    val myButtonUnBlock: Button = find(R.id.myButtonUnBlock)
    val myLayoutImagePreview: View = find(R.id.myLayoutImagePreview)
    val myImageViewPreview: ImageView = find(R.id.myImageViewPreview)
    val myLayoutVoice: View = find(R.id.myLayoutVoice)
    val voiceSeekBar: SeekBar = find(R.id.voiceSeekBar)
    val voiceProgressText: TextView = find(R.id.voiceProgressText)
    val myButtonDismiss: View = find(R.id.myButtonDismiss)
    val myButtonMoreOption: View = find(R.id.myButtonMoreOption)
    val myButtonPhoto: View = find(R.id.myButtonPhoto)
    val myButtonSticker: View = find(R.id.myButtonSticker)
    val myButtonVoice: View = find(R.id.myButtonVoice)
    val myButtonTakeScreenShot: View = find(R.id.myButtonTakeScreenShot)
    val myEditTextType: EditText = find(R.id.myEditTextType)
    val myButtonLikeOrSend: Button = find(R.id.myButtonLikeOrSend)

    /**
     * Setting this doesn't redraw, so the block banner follows it only at the next setter call or
     * invalidateAll.
     */
    var viewModel: MessageViewModel? = null
    /**
     * Nullable, and null is treated like false.
     */
    var isLike: Boolean? = null
        private set
    var isTyping: Boolean? = null
        private set
    private var showNotification = false

    fun setIsLike(isLike: Boolean?) {
        this.isLike = isLike
        executeBindings()
    }

    fun setIsTyping(isTyping: Boolean?) {
        this.isTyping = isTyping
        executeBindings()
    }

    fun setShowNotification(showNotification: Boolean) {
        this.showNotification = showNotification
        executeBindings()
    }

    override fun executeBindings() {
        // With isLike null or false the button reads send.
        myButtonLikeOrSend.setText(if (isLike == true) R.string.like else R.string.send)
        // While typing, the photo, sticker, voice and screenshot buttons are hidden.
        val mediaVisibility = if (isTyping == true) View.GONE else View.VISIBLE
        listOf(myButtonPhoto, myButtonSticker, myButtonVoice, myButtonTakeScreenShot).forEach { it.visibility = mediaVisibility }
        myTextViewTurnNotification.visibility = if (showNotification) View.VISIBLE else View.GONE
        // Read at each redraw, so a change to the chat's blocked flag shows only when something
        // calls executeBindings.
        myLayoutBlock.visibility = if (viewModel?.chatModelLiveData?.value?.blocked == true) View.VISIBLE else View.GONE
    }
}
