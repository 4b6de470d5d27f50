/*
 * Three dialogs that report a choice through a listener the caller sets. Each builds its content
 * in onCreateDialog from its arguments or from assets. The listeners are plain fields, so a
 * recreated dialog has none until the caller sets them again.
 */
package com.melveren.fakeallmessages.ui.dialog

import android.app.Dialog
import android.os.Bundle
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.melveren.fakeallmessages.R
import com.melveren.fakeallmessages.data.model.ChatModel
import com.melveren.fakeallmessages.data.model.MessageModel
import com.melveren.fakeallmessages.listener.OnItemClickListener
import com.melveren.fakeallmessages.listener.TimeSelectListener
import java.util.Calendar

class MemberDialogFragment : DialogFragment() {
    var onMemberSelected: OnItemClickListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The "Data" argument is required and throws if missing. The index passed on is the
        // member's position in chat.members.
        val chat = requireArguments().getParcelable<ChatModel>("Data")!!
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.select_member)
            .setItems(chat.members.map { it.name }.toTypedArray()) { _, which -> onMemberSelected?.onItemClick(null, which) }
            .create()
    }
}

class StickerDialogFragment : DialogFragment() {
    interface OnStickerSelectedListener {
        fun onStickerSelected(path: String)
    }

    private var listener: OnStickerSelectedListener? = null

    fun setOnStickerSelectedListener(listener: OnStickerSelectedListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The names come from the stickers asset folder. The callback gets a path relative to
        // assets, such as "stickers/" plus the name, which the chat adapter loads for type 5.
        val names = requireContext().assets.list("stickers")!!
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.select_sticker)
            .setItems(names) { _, which -> listener?.onStickerSelected("stickers/" + names[which]) }
            .create()
    }
}

/** Picks the date and time of a time divider, starting from the "Data" message's time or now. */
class TimeDivideDialogFragment : DialogFragment() {
    /**
     * Called only on the positive button.
     */
    var onTimeSelected: TimeSelectListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val message = arguments?.getSerializable("Data") as MessageModel?
        val calendar = Calendar.getInstance().apply { if (message != null) timeInMillis = message.time }
        val datePicker = DatePicker(requireContext()).apply {
            // Calendar months are zero-based, as DatePicker expects.
            updateDate(calendar[Calendar.YEAR], calendar[Calendar.MONTH], calendar[Calendar.DAY_OF_MONTH])
        }
        val timePicker = TimePicker(requireContext()).apply {
            hour = calendar[Calendar.HOUR_OF_DAY]
            minute = calendar[Calendar.MINUTE]
        }
        val layout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            addView(datePicker)
            addView(timePicker)
        }
        return AlertDialog.Builder(requireContext())
            .setView(layout)
            .setNegativeButton(R.string.cancel_str, null)
            .setPositiveButton(R.string.agree_str) { _, _ ->
                calendar.set(datePicker.year, datePicker.month, datePicker.dayOfMonth, timePicker.hour, timePicker.minute, 0)
                // Calendar.set leaves milliseconds unchanged, so they come from the message time
                // or from now. The result is a new unstored row: type 1 with direction 2, which
                // the adapter draws as a centered date-time line, and chatId 0 when no message was
                // given.
                onTimeSelected?.onSelected(MessageModel(message?.chatId ?: 0, 1, calendar.timeInMillis, authorId = 2))
            }
            .create()
    }
}
