/*
 * Draws chat rows into RecyclerView items. MessageChatAdapter reads messages, users, flag and
 * chatModel, which the caller fills before notifying. Row 0 is always treated as the header and
 * its clicks go to onItemClickListener, while other rows go to the constructor listener. Each bind
 * resets every view it touches, because holders are reused. SelectMemberAdapter lists members and
 * highlights the one at selectedPosition.
 */
package com.melveren.fakeallmessages.ui.message.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.message.chat.MESSAGE_AUTHOR_RECEIVER
import app.message.chat.MESSAGE_PHOTO
import app.message.chat.MESSAGE_TYPING
import com.melveren.fakeallmessages.R
import com.melveren.fakeallmessages.data.model.ChatModel
import com.melveren.fakeallmessages.data.model.MessageModel
import com.melveren.fakeallmessages.data.model.User
import com.melveren.fakeallmessages.listener.OnItemClickListener
import com.melveren.fakeallmessages.ui.utils.ViewUtils
import com.squareup.picasso.Picasso
import java.io.File
import java.text.DateFormat

class MessageChatAdapter(private val context: Context, private val listener: OnItemClickListener) :
    RecyclerView.Adapter<MessageChatAdapter.Holder>() {
    /**
     * The caller changes this list in place and must notify the adapter itself.
     */
    val messages = mutableListOf<MessageModel>()
    var users: List<User> = emptyList()
    /**
     * When true, received rows whose memberPosition matches a user get that user's name as a
     * prefix.
     */
    var flag = false
    var chatModel: ChatModel? = null

    var onItemClickListener: OnItemClickListener? = null
    var onLongClickListener: View.OnClickListener? = null
    /**
     * Indexed by the chat's colorIndex; an index past the array's end throws.
     */
    private val colors = context.resources.getIntArray(R.array.chat_colors)

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.myTextViewMessage)
        val image: ImageView = view.findViewById(R.id.myImageViewMessage)
        val avatar: View = view.findViewById(R.id.myLayoutAvatar)
        val status: ImageView = view.findViewById(R.id.myImageViewMessageStatus)
    }

    override fun getItemCount() = messages.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_message, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val message = messages[position]
        // The header is chosen by position, so whatever sits at index 0 is drawn and clicked as
        // the header.
        val header = position == 0
        holder.itemView.setOnClickListener {
            if (header) onItemClickListener?.onItemClick(it, position) else listener.onItemClick(it, position)
        }
        // Returning true consumes the long click, so only non-header rows consume it.
        holder.itemView.setOnLongClickListener {
            if (!header) onLongClickListener?.onClick(it)
            !header
        }
        // The default memberPosition of -1 gives null through getOrNull. With memberPosition 1 in
        // a group of three, users[1] is used.
        val sender = users.getOrNull(message.memberPosition)?.takeIf { flag && message.direction == MESSAGE_AUTHOR_RECEIVER }
        // A sender prefix gives text such as "Ann: hello".
        holder.text.text = when {
            header -> chatModel?.name
            // The typing check comes before the direction checks, so a typing row always shows the
            // ellipsis.
            message.type == MESSAGE_TYPING -> "…"
            // Direction 2 rows show their stored time formatted for the device locale.
            message.direction == 2 -> DateFormat.getDateTimeInstance().format(message.time)
            message.type == 1 -> message.content
            // Voice content must hold a whole number, or toInt throws.
            message.type == 4 -> ViewUtils.formatDuration(message.content.toInt())
            else -> ""
        }.let { if (sender != null) "${sender.name}: $it" else it }
        (holder.itemView as LinearLayout).gravity = when (message.direction) {
            // Direction 0 sits at the end, received rows at the start, and all others are
            // centered.
            0 -> Gravity.END
            MESSAGE_AUTHOR_RECEIVER -> Gravity.START
            else -> Gravity.CENTER_HORIZONTAL
        }
        holder.avatar.visibility = if (message.direction == MESSAGE_AUTHOR_RECEIVER) View.VISIBLE else View.GONE
        holder.status.visibility = if (message.direction == 0 && !header) View.VISIBLE else View.GONE
        // The status code selects the level of the status drawable.
        holder.status.setImageLevel(message.status)
        holder.image.visibility = if (message.type in setOf(2, 3, 5)) View.VISIBLE else View.GONE
        // Cleared so a reused holder doesn't keep the tint from a type 2 row.
        holder.image.clearColorFilter()
        when (message.type) {
            2 -> {
                holder.image.setImageResource(R.drawable.ic_thumb_big)
                // Tinted with the chat's color, or with the first color when there is no chat.
                holder.image.setColorFilter(colors[chatModel?.colorIndex ?: 0], PorterDuff.Mode.SRC_IN)
            }
            // Type 3 content is a file path, such as one written by addPhoto or a picked photo.
            MESSAGE_PHOTO -> Picasso.get().load(File(message.content)).into(holder.image)
            // Type 5 content is an assets-relative path, as the sticker dialog produces.
            5 -> Picasso.get().load("file:///android_asset/" + message.content).into(holder.image)
            else -> holder.image.setImageDrawable(null)
        }
    }
}

class SelectMemberAdapter(
    var selectedPosition: Int,
    private val members: List<User>,
    private val listener: OnItemClickListener,
    private val layoutRes: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = members.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as TextView).text = members[position].name
        // Only highlights; selectedPosition isn't changed here, so the caller must update it and
        // notify.
        holder.itemView.setBackgroundColor(if (position == selectedPosition) Color.LTGRAY else Color.TRANSPARENT)
        holder.itemView.setOnClickListener { listener.onItemClick(it, position) }
    }
}
