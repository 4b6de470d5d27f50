/*
 * Shows the conversation of the chat named by the navigation argument and builds new messages from
 * the input bar below it. onCreate creates a MessageViewModel for that chat id and wires the
 * adapter's popups and the list observer. That observer refills the adapter and resets the
 * composer after every change. onCreateView inflates the binding, registers this fragment as click
 * handler for every button and starts loadMessages. A photo or voice message waits in
 * pendingMessage until sent, and sending first queries the chat's auto-bot message to decide
 * between direct insertion and a send/receive menu. Calls, video calls and chat info first show an
 * ad through adHelper and continue in the ad listener.
 */
package com.melveren.fakeallmessages.ui.message.chat

import ads.AdListener
import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import androidx.core.app.ActivityCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import app.message.chat.MESSAGE_PHOTO
import app.message.chat.MessageViewModel
import app.message.chat.MessageViewModelFactory
import com.melveren.fakeallmessages.R
import com.melveren.fakeallmessages.data.model.AutoBotMessage
import com.melveren.fakeallmessages.data.model.ChatModel
import com.melveren.fakeallmessages.data.model.MessageModel
import com.melveren.fakeallmessages.data.model.User
import com.melveren.fakeallmessages.data.model.type.ChatResult
import com.melveren.fakeallmessages.data.source.callback.OnQueryFirstAutoBotMessageListener
import com.melveren.fakeallmessages.databinding.FragmentMessageBinding
import com.melveren.fakeallmessages.listener.OnItemClickListener
import com.melveren.fakeallmessages.listener.SendCallback
import com.melveren.fakeallmessages.listener.TimeSelectListener
import com.melveren.fakeallmessages.ui.dialog.MemberDialogFragment
import com.melveren.fakeallmessages.ui.dialog.StickerDialogFragment
import com.melveren.fakeallmessages.ui.dialog.TimeDivideDialogFragment
import com.melveren.fakeallmessages.ui.message.adapter.MessageChatAdapter
import com.melveren.fakeallmessages.ui.message.base.BaseChatFragment
import com.melveren.fakeallmessages.ui.utils.ViewUtils
import com.melveren.fakeallmessages.utils.Constants
import com.squareup.picasso.Picasso
import pub.devrel.easypermissions.EasyPermissions
import java.io.File
import java.util.Date

@Suppress("DEPRECATION")
class MessageFragment : BaseChatFragment(), View.OnClickListener {

    /**
     * Starting length for a new voice message: it is stored as the content string "10", set on the
     * seek bar and shown through ViewUtils.formatDuration.
     */
    val defaultVoiceProgress = 10
    private val args by navArgs<MessageFragmentArgs>()

    /**
     * Photo or voice message waiting in the preview area. sendMediaMessage and the voice button
     * fill it; the dismiss button, the back callback and every list update clear it.
     */
    var pendingMessage: MessageModel? = null
    /**
     * Message code on typingHandler that collapses the input through resetInputState; code 0 only
     * clears the typing flag.
     */
    val handlerWhatEditing = 1

    /**
     * Exists only between onCreateView and onDestroyView, so the !! uses of it below need a live
     * view.
     */
    var binding: FragmentMessageBinding? = null

    lateinit var messageChatAdapter: MessageChatAdapter

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * constructs the fragment.
     */
    val typingHandler = @SuppressLint("HandlerLeak")
    object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Code 0 turns typing off only when the box is empty, so text still being written
            // keeps the typing state.
            if (msg.what == 0) {
                if (binding?.myEditTextType?.editableText.toString().isEmpty()) {
                    binding?.setIsTyping(false)
                }
            } else if (msg.what == handlerWhatEditing) {
                resetInputState()

            }
            // Drops other queued messages with the same code, so a burst of posts leads to one
            // action.
            removeMessages(msg.what)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is keyed to this fragment and gets the chat id from the nav arguments
        // plus the shared adHelper.
        val factory = MessageViewModelFactory(args.chat.id, adHelper)
        val viewModelProvider = ViewModelProvider(this, factory)
        this.messageViewModel = viewModelProvider[MessageViewModel::class.java]

        messageChatAdapter = MessageChatAdapter(mainActivity, object : OnItemClickListener {
            override fun onItemClick(view: View?, position: Int) {
                // Position 0 gets no popup.
                if (position != 0) {
                    val itemView = view!!
                    hideKeyboard()
                    val messageModel = (messageViewModel as MessageViewModel).messageListLiveData.value!![position]
                    val popupMenu: PopupMenu =
                        if (messageModel.type == 2) {
                            val themeWrapper = ContextThemeWrapper(context, R.style.PopupMenuTheme)
                            PopupMenu(themeWrapper, itemView)
                                .apply { inflate(R.menu.menu_delete_time) }
                        } else {
                            val anchor =
                                if ((messageViewModel as MessageViewModel).messageListLiveData.value!![position].type == 0) {
                                    itemView.findViewById<View>(R.id.myImageViewMessageStatus)
                                } else {
                                    itemView.findViewById<View>(R.id.myLayoutAvatar)
                                }
                            val themeWrapper = ContextThemeWrapper(context, R.style.PopupMenuTheme)
                            PopupMenu(themeWrapper, anchor)
                                .apply { inflate(R.menu.menu_edit_message) }
                                .also {
                                    // Remove and update are hidden once the message's read flag is
                                    // true.
                                    val visible = !(messageViewModel as MessageViewModel).messageListLiveData.value!![position].read
                                    it.menu.findItem(R.id.action_remove_message).isVisible = visible
                                    it.menu.findItem(R.id.action_update_message).isVisible = visible
                                }
                        }
                    popupMenu.apply {
                        // The listener gets the position so it can act on this exact list entry.
                        setOnMenuItemClickListener(MessageMenuListener(this@MessageFragment, position))
                    }.show()
                }
            }
        }).apply {
            // A long click hands over to sendDefault with this fragment as the SendCallback.
            onLongClickListener = View.OnClickListener { sendDefault(null, this@MessageFragment) }
        }

        // Set after construction; clicks routed through this property open the chat details, which
        // shows an ad first.
        messageChatAdapter.onItemClickListener = object : OnItemClickListener {
            override fun onItemClick(view: View?, position: Int) {
                openChatDestination()
            }
        }

        (messageViewModel as MessageViewModel).messageListLiveData.observe(this, Observer { messages ->
            messages!!
            // The adapter's list is replaced in full and rebound with notifyDataSetChanged, then
            // the view scrolls to the last item, for example position 4 of 5.
            messageChatAdapter.run {
                this.messages.clear()
                if (messages.isNotEmpty()) {
                    this.messages.addAll(messages)
                }
                notifyDataSetChanged()
            }
            binding?.recyclerView?.scrollToPosition(messageChatAdapter.itemCount - 1)
            // Every list change, including the one caused by sendMessage, resets the composer: the
            // pending message goes, the text empties, the like button returns and the preview
            // hides.
            pendingMessage = null
            binding?.myEditTextType?.setText("")
            binding!!.setIsLike(true)
            binding!!.myLayoutImagePreview.visibility = View.GONE
        })

        // Back first discards a pending preview and only navigates up when nothing is pending;
        // tying it to this fragment removes it when the fragment is destroyed.
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (pendingMessage != null) {
                    pendingMessage = null
                    binding?.myLayoutImagePreview?.visibility = View.GONE
                } else {
                    findNavController().navigateUp()
                }
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflation needs a non-null container.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_message, container!!, false)
        super.initBaseView()
        binding?.run {
            // Using the view's lifecycle stops data-bound LiveData updates once the view is
            // destroyed.
            lifecycleOwner = viewLifecycleOwner
            viewModel = messageViewModel as MessageViewModel
            // Touch, layout and text listeners are separate classes that get this fragment to
            // reach its state.
            myEditTextType.setOnTouchListener(TouchListener(this@MessageFragment))
            root.viewTreeObserver.addOnGlobalLayoutListener(LayoutListener(this@MessageFragment))
            myEditTextType.addTextChangedListener(TextWatcherListener(this@MessageFragment))
            setIsLike(true)
            myButtonBack.setOnClickListener(this@MessageFragment)
            myButtonCall.setOnClickListener(this@MessageFragment)
            myButtonDismiss.setOnClickListener(this@MessageFragment)
            myButtonInfo.setOnClickListener(this@MessageFragment)
            myButtonLikeOrSend.setOnClickListener(this@MessageFragment)
            myButtonMoreOption.setOnClickListener(this@MessageFragment)
            myButtonPhoto.setOnClickListener(this@MessageFragment)
            myButtonSticker.setOnClickListener(this@MessageFragment)
            myButtonTakeScreenShot.setOnClickListener(this@MessageFragment)
            myButtonUnBlock.setOnClickListener(this@MessageFragment)
            myButtonVideoCall.setOnClickListener(this@MessageFragment)
            myButtonVoice.setOnClickListener(this@MessageFragment)
            myLayoutAvatar.setOnClickListener(this@MessageFragment)
            myTextViewTurnNotification.setOnClickListener(this@MessageFragment)
            voiceSeekBar.setOnSeekBarChangeListener(SeekListener(this@MessageFragment))
        }


        // stackFromEnd keeps a short conversation anchored at the bottom; the same manager is
        // stored in chatLayoutManager for the base class.
        val linearLayoutManager = LinearLayoutManager(mainActivity).apply {
            stackFromEnd = true
            reverseLayout = false
        }
        chatLayoutManager = linearLayoutManager
        binding?.recyclerView?.run {
            layoutManager = linearLayoutManager
            adapter = messageChatAdapter
        }

        (messageViewModel as MessageViewModel).loadMessages()
        return binding?.root
    }

    /**
     * Does not send anything: it stages a MESSAGE_PHOTO whose content is the file path, shows it
     * in the preview and switches the button from like to send.
     */
    override fun sendMediaMessage(path: String, ratio: String, messageType: ChatResult) {
        val id = messageViewModel.chatModelLiveData.value!!.id
        val current = Date().time
        // Built with the same trailing values as the other messages this fragment creates, with
        // the path and ratio as content fields.
        pendingMessage = MessageModel(
            id, MESSAGE_PHOTO, current,
            -1, 0, path, ratio, 0, 2, false
        )
        binding?.myLayoutImagePreview?.visibility = View.VISIBLE
        binding?.myLayoutVoice?.visibility = View.GONE
        binding?.myImageViewPreview?.visibility = View.VISIBLE
        val file = File(pendingMessage!!.content)
        // Picasso loads the local file straight into the preview image.
        Picasso.get().load(file).into(binding?.myImageViewPreview, null)
        binding?.setIsLike(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // onDestroyView has already unbound and released the binding by now.
        binding?.unbind()
    }


    /**
     * Delegates to the inherited selectUser with a null user and the given callback.
     */
    private fun sendDefault(user: User?, callback: SendCallback) {
        selectUser(null, callback)
    }

    fun deleteAllMessages() {
        (messageViewModel as MessageViewModel).deleteAllMessage()
    }

    /**
     * The same listener is stored on adHelper and passed to show; SendMessageAdListener carries
     * the message on once the ad ends.
     */
    fun showAdForMessage(messageModel: MessageModel) {
        val listener = SendMessageAdListener(this, messageModel)
        adHelper.listener = listener
        adHelper.ad.show(listener)
    }

    /**
     * With no members, handleNoMembers runs instead of a picker; otherwise the chat goes to the
     * dialog as a Parcelable under "Data" and the chosen member returns through
     * MemberSelectListener.
     */
    fun selectSender(messageModel: MessageModel) {
        if (messageViewModel.chatModelLiveData.value!!.members.isEmpty()) {
            handleNoMembers()
        } else {
            val chatModel = messageViewModel.chatModelLiveData.value!!
            val dialogFragment = MemberDialogFragment()
            val bundle = Bundle()
            bundle.putParcelable("Data", chatModel)
            dialogFragment.arguments = bundle
            dialogFragment.onMemberSelected = MemberSelectListener(this, messageModel)
            dialogFragment.show(parentFragmentManager, "frommember")
        }
    }

    /**
     * Lets the user choose the side of the message; SendReceiveMenuListener gets the message and
     * completes the send.
     */
    fun showSendReceiveMenu(view: View, messageModel: MessageModel) {
        val themeWrapper = ContextThemeWrapper(context, R.style.PopupMenuTheme)
        val popupMenu = PopupMenu(themeWrapper, view)
        popupMenu.inflate(R.menu.menu_send_receive_action)
        popupMenu.setOnMenuItemClickListener(SendReceiveMenuListener(this, messageModel))
        popupMenu.show()
    }

    /**
     * Inserts into the view model; the composer reset follows from the list observer, not from
     * here.
     */
    fun sendMessage(messageModel: MessageModel) {
        (messageViewModel as MessageViewModel).insertMessage(messageModel)
    }

    /**
     * Removes both queued codes first, so a delayed message cannot change the state after the
     * input has been collapsed.
     */
    fun resetInputState() {
        typingHandler.removeMessages(0)
        typingHandler.removeMessages(handlerWhatEditing)
        binding?.setIsTyping(false)
        binding?.myEditTextType?.isSingleLine = true
    }

    val typingDelayMillis = 4000L

    /**
     * Shows an ad and then opens chat info; when onAdFinished reports true, navigation is posted
     * 50 ms later on a new Handler, otherwise it runs at once.
     */
    fun openChatDestination() {
        val listener: AdListener = object : AdListener {
            override fun onAdFinished(reData: Boolean) {
                if (reData) {
                    Handler().postDelayed({ navigateIfAtMessage() }, 50)
                } else {
                    navigateIfAtMessage()
                }
            }
        }
        adHelper.listener = listener
        adHelper.ad.show(listener)
    }

    // Opens the chat details only while this screen is still the current destination
    private fun navigateIfAtMessage() {
        // If the user moved elsewhere while the ad was showing, the current destination differs
        // and nothing is opened.
        val destination = findNavController().currentDestination!!
        if (destination.id == R.id.messageFragment) {
            val isGroup = messageViewModel.chatModelLiveData.value!!.isGroup
            val chatId = messageViewModel.chatModelLiveData.value!!.id
            findNavController().navigate(
                MessageFragmentDirections.actionMessageFragmentToChatInfoFragment(isGroup, chatId)
            )
        }
    }

    /**
     * Uses the input box's window token, so it requires the binding.
     */
    fun hideKeyboard() {
        val editText = binding?.myEditTextType!!
        val imm = mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(editText.windowToken, 0)
    }

    fun requestStoragePermission() {
        // Requests Constants.PERMISSIONS with code 124 through the activity, so the result arrives
        // in the activity's callback, not this fragment's.
        ActivityCompat.requestPermissions(mainActivity, Constants.PERMISSIONS, 124)
    }


    /**
     * Passing a message puts it in the bundle as Serializable under "Data"; passing null opens the
     * dialog with an empty bundle.
     */
    fun showTimeDivideDialog(messageModel: MessageModel?) {
        hideKeyboard()
        val dialogFragment = TimeDivideDialogFragment()
        val bundle = Bundle()
        if (messageModel != null) {
            bundle.putSerializable("Data", messageModel)
        }
        dialogFragment.arguments = bundle
        dialogFragment.onTimeSelected = object : TimeSelectListener {
            override fun onSelected(messageModel: MessageModel) {
                // The current chat id is written onto the returned message before insertion, so
                // the dialog does not need to know the chat.
                messageModel.chatId = messageViewModel.chatModelLiveData.value!!.id
                sendMessage(messageModel)
            }
        }
        dialogFragment.show(parentFragmentManager, "Time_Divide")
    }

    override fun onResume() {
        super.onResume()
        // Scrolls only when the list has items; for 3 items it goes to position 2.
        if (messageChatAdapter.itemCount > 0) {
            binding?.recyclerView?.scrollToPosition(messageChatAdapter.itemCount - 1)
        }
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.myButtonBack -> {
                hideKeyboard()
                findNavController().navigateUp()
            }
            // The call screen opens from CallAdListener after the ad.
            R.id.myButtonCall -> {
                val listener = CallAdListener(this)
                adHelper.listener = listener
                adHelper.ad.show(listener)
            }
            R.id.myButtonDismiss -> {
                // Clears the staged photo or voice message and switches the button back to like.
                hideKeyboard()
                pendingMessage = null
                binding?.myLayoutImagePreview?.visibility = View.GONE
                binding?.setIsLike(true)
            }
            R.id.myButtonInfo -> {
                val themeWrapper = ContextThemeWrapper(context, R.style.PopupMenuTheme)
                val popupMenu = PopupMenu(themeWrapper, view)
                // The menu resource follows the dark-mode preference.
                val menu: Int = if (preferences.isDarkMode()) {
                    R.menu.menu_more_option_message_dark_mode
                } else {
                    R.menu.menu_more_option_message
                }
                popupMenu.inflate(menu)
                popupMenu.setOnMenuItemClickListener(InfoMenuListener(this))
                // MenuPopupHelper forces the menu icons to show and aligns the popup to the
                // anchor's end edge.
                val menuPopupHelper = MenuPopupHelper(
                    mainActivity, popupMenu.menu as MenuBuilder, view, false,
                    androidx.appcompat.R.attr.popupMenuStyle, 0
                )
                menuPopupHelper.setForceShowIcon(true)
                menuPopupHelper.gravity = Gravity.END
                menuPopupHelper.show()
            }
            R.id.myButtonLikeOrSend -> {
                val viewModel = messageViewModel as MessageViewModel
                // The choice below happens in an asynchronous callback, so the input is read when
                // the query answers.
                val chatId = messageViewModel.chatModelLiveData.value!!.id
                // If the chat has an auto-bot message, the button sends directly from you. If
                // not, a send/receive menu lets the user pick the side first.
                val listener = object : OnQueryFirstAutoBotMessageListener {
                    override fun onResult(autoBotMessage: AutoBotMessage?) {
                        if (autoBotMessage != null) {
                            // Cases are tried in order: like button, then an empty box with a
                            // staged message, then typed text. An empty box with nothing staged
                            // does nothing.
                            if (binding?.isLike!!) {
                                val id = messageViewModel.chatModelLiveData.value!!.id
                                val likeMessage = MessageModel(id, 2, Date().time, -1, 0, "", "", 0, 2, false)
                                // Sent by you: the direction is set after construction.
                                likeMessage.direction = 0
                                sendMessage(likeMessage)
                            } else if (binding?.myEditTextType?.editableText.toString().isEmpty()) {
                                if (pendingMessage != null) {
                                    pendingMessage!!.direction = 0
                                    sendMessage(pendingMessage!!)
                                }
                            } else {
                                val text = binding?.myEditTextType?.editableText.toString()
                                val id = messageViewModel.chatModelLiveData.value!!.id
                                // Text is trimmed before sending, so "  hi " is stored as a type 1
                                // message with content "hi".
                                val textMessage = MessageModel(id, 1, Date().time, -1, 0, text.trim(), "", 0, 2, false)
                                textMessage.direction = 0
                                sendMessage(textMessage)
                            }
                        } else {
                            // With no auto-bot message the same three cases apply, but the menu
                            // decides the side instead of direction 0.
                            if (binding?.isLike!!) {
                                val id = messageViewModel.chatModelLiveData.value!!.id
                                showSendReceiveMenu(view, MessageModel(id, 2, Date().time, -1, 0, "", "", 0, 2, false))
                            } else if (binding?.myEditTextType?.editableText.toString().isEmpty()) {
                                if (pendingMessage != null) {
                                    showSendReceiveMenu(view, pendingMessage!!)
                                }
                            } else {
                                val text = binding?.myEditTextType?.editableText.toString()
                                val id = messageViewModel.chatModelLiveData.value!!.id
                                showSendReceiveMenu(
                                    view,
                                    MessageModel(id, 1, Date().time, -1, 0, text.trim(), "", 0, 2, false)
                                )
                            }
                        }
                    }
                }
                viewModel.queryFirstAutoBotMessage(chatId, listener)
            }
            R.id.myButtonMoreOption -> {
                // While typing, this button only collapses the input and returns without opening
                // the photo sheet.
                if (binding?.isTyping != null) {
                    if (binding?.isTyping!!) {
                        resetInputState()
                        return
                    }
                }
                // The photo sheet opens only when all permissions are granted; otherwise they are
                // requested and the user must tap again.
                if (EasyPermissions.hasPermissions(mainActivity, *Constants.PERMISSIONS)) {
                    mainActivity.openPhotoSheet(binding?.myLayoutRoot!!, false)
                } else {
                    requestStoragePermission()
                }
            }
            R.id.myButtonPhoto -> {
                mainActivity.openPhoto()
            }
            R.id.myButtonSticker -> {
                // The chosen sticker returns through StickerSelectListener with this fragment.
                StickerDialogFragment().apply {
                    setOnStickerSelectedListener(StickerSelectListener(this@MessageFragment))
                    show(this@MessageFragment.parentFragmentManager, "Select_Sticker")
                }
            }
            R.id.myButtonTakeScreenShot -> {
                if (EasyPermissions.hasPermissions(mainActivity, *Constants.PERMISSIONS)) {
                    mainActivity.openPhotoSheet(binding?.myLayoutRoot!!, false)
                } else {
                    requestStoragePermission()
                }
            }
            R.id.myButtonUnBlock -> {
                val viewModel = messageViewModel as MessageViewModel
                val chat = viewModel.chatModelLiveData.value!!
                // The chat object held in the LiveData is changed in place and then saved with
                // updateChatModel.
                chat.blocked = false
                viewModel.updateChatModel(chat, true)
            }
            R.id.myButtonVideoCall -> {
                val listener = VideoCallAdListener(this)
                adHelper.listener = listener
                adHelper.ad.show(listener)
            }
            R.id.myButtonVoice -> {
                val chatId = messageViewModel.chatModelLiveData.value!!.id
                // Stages a type 4 message with the default length as content, sets the seek bar to
                // match and shows the voice controls in place of the image preview.
                pendingMessage = MessageModel(
                    chatId, 4, Date().time,
                    -1, 0, defaultVoiceProgress.toString(), "", 0, 2, false
                )
                binding?.voiceSeekBar?.progress = defaultVoiceProgress
                binding?.voiceProgressText?.text = ViewUtils.formatDuration(defaultVoiceProgress)
                binding?.myLayoutImagePreview?.visibility = View.VISIBLE
                binding?.myLayoutVoice?.visibility = View.VISIBLE
                binding?.myImageViewPreview?.visibility = View.GONE
                binding?.setIsLike(false)
            }
            R.id.myLayoutAvatar -> {
                hideKeyboard()
                openChatDestination()
            }
            R.id.myTextViewTurnNotification -> {
                val viewModel = messageViewModel as MessageViewModel
                val chat = viewModel.chatModelLiveData.value!!
                // Turns notifications off on the held chat and saves it in the same way as
                // unblocking.
                chat.notifications = false
                viewModel.updateChatModel(chat, true)
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The notification banner shows only outside landscape and while the chat has
        // notifications on; landscape hides it either way.
        binding?.setShowNotification(resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE && messageViewModel.chatModelLiveData.value!!.notifications)
        // Scrolls to the last index, size - 1, so for 6 messages to position 5.
        binding?.recyclerView?.scrollToPosition((messageViewModel as MessageViewModel).messageListLiveData.value!!.size - 1)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The view goes while the fragment may stay on the back stack, so its binding goes with it.
        binding?.unbind()
        // Clearing the field makes the binding?. calls elsewhere no-ops until the next
        // onCreateView.
        binding = null
    }

    /**
     * Fills the block title and unblock label with the chat name, sets the banner and avatars,
     * passes members, flag and chat to the adapter, then asks the view model to refresh the chat
     * state.
     */
    override fun updateChatUi(chatModel: ChatModel) {
        val blockTitle: String = String.format(
            getString(R.string.block_title),
            chatModel.name
        )
        val unBlockTitle: String = String.format(
            getString(R.string.action_unblock),
            chatModel.name
        )
        binding?.blockTitle?.text = blockTitle
        binding?.myButtonUnBlock?.text = unBlockTitle
        binding?.setShowNotification(resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE && chatModel.notifications)
        ViewUtils.loadChatAvatar(binding?.myLayoutGroup!!, binding?.myImageViewFriendIcon!!, binding?.myImageViewMember1!!, binding?.myImageViewMember2!!,
            chatModel, imageLoader)

        messageChatAdapter.run {
            this.users = chatModel.members
            this.flag = (messageViewModel as MessageViewModel).flag
            this.chatModel = chatModel
        }

        (messageViewModel as MessageViewModel).refreshChatState()
    }

}
