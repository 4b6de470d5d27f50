/*
 * Shows a chat's name as plain text, followed by each member's name on its own line when the
 * isGroup argument is true.
 */
package com.melveren.fakeallmessages.ui.info

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.melveren.fakeallmessages.App
import com.melveren.fakeallmessages.data.source.ChatLocalSource

class ChatInfoFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        // Throws if no chat has the given id.
        val chat = ChatLocalSource(App.instance.database).getChat(args.getLong("chatId"))!!
        // Members Ann and Bo give "\nAnn\nBo", so each name starts on a new line under the chat
        // name.
        val members = if (args.getBoolean("isGroup")) chat.members.joinToString("\n", "\n") { it.name } else ""
        return TextView(requireContext()).apply {
            setPadding(32, 32, 32, 32)
            text = chat.name + members
        }
    }
}
