/*
 * Binds the edit-message layout by hand. Setting viewModel starts observing its message with the
 * binding's lifecycle owner, and each change reruns executeBindings. executeBindings shows the
 * part that fits the message type: the text editor, the image, or the voice controls.
 */
package com.melveren.fakeallmessages.databinding

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melveren.fakeallmessages.R
import com.melveren.fakeallmessages.ui.message.addchat.EditMessageViewModel

class FragmentEditMessageBinding(root: View) : PlainBinding(root) {
    val myImageViewBackground: ImageView = find(R.id.myImageViewBackground)
    val myButtonBack: View = find(R.id.myButtonBack)
    val myTextViewTitle: TextView = find(R.id.myTextViewTitle)
    val myButtonDelete: View = find(R.id.myButtonDelete)
    val myButtonSave: View = find(R.id.myButtonSave)
    val myEditTextMessage: EditText = find(R.id.myEditTextMessage)
    val myImageViewPhoto: ImageView = find(R.id.myImageViewPhoto)
    val myLayoutVoice: View = find(R.id.myLayoutVoice)
    val mySeekBarVoiceTime: SeekBar = find(R.id.mySeekBarVoiceTime)
    val myTextViewVoiceTime: TextView = find(R.id.myTextViewVoiceTime)
    val myRadioGroupMessageStatus: RadioGroup = find(R.id.myRadioGroupMessageStatus)
    val myRadioGroupFrom: RadioGroup = find(R.id.myRadioGroupFrom)
    val myLayoutMembers: View = find(R.id.myLayoutMembers)
    val recycleView: RecyclerView = find(R.id.recycleView)

    var viewModel: EditMessageViewModel? = null
        set(value) {
            field = value
            // lifecycleOwner must be set before viewModel or this throws. Each new assignment adds
            // another observer.
            value?.message?.observe(lifecycleOwner!!) { executeBindings() }
        }

    override fun executeBindings() {
        // Does nothing until there is both a view model and a message.
        val message = viewModel?.message?.value ?: return
        myEditTextMessage.visibility = if (message.type == 1) View.VISIBLE else View.GONE
        // Text is written only for type 1; for other types the editor keeps what it held.
        if (message.type == 1) myEditTextMessage.setText(message.content)
        // Types 2, 3 and 5 are the ones the chat adapter also draws as images.
        myImageViewPhoto.visibility = if (message.type in setOf(2, 3, 5)) View.VISIBLE else View.GONE
        myLayoutVoice.visibility = if (message.type == 4) View.VISIBLE else View.GONE
    }
}
