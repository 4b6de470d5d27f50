/*
 * Shows a form for editing one chat message, or adding one, with fields for content, delivery
 * status, sender and, in group chats, which member sent it. onCreate builds EditMessageViewModel
 * from the navigation arguments. onCreateView inflates the binding and calls loadMessage. Each
 * value the message LiveData emits rebuilds the member adapter and refills the form through
 * updateMessageView. Saving writes the form back into the message object held by the view model
 * and calls saveMessage, and the fragment navigates up whenever finished emits; the nullable
 * binding is shared by every method.
 */
package com.melveren.fakeallmessages.ui.message.addchat

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.SeekBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import app.message.chat.MESSAGE_AUTHOR_RECEIVER
import app.message.chat.MESSAGE_PHOTO

import com.melveren.fakeallmessages.R
import com.melveren.fakeallmessages.databinding.FragmentEditMessageBinding
import com.melveren.fakeallmessages.ui.BaseFragment
import com.melveren.fakeallmessages.ui.dialog.StickerDialogFragment
import com.melveren.fakeallmessages.ui.message.adapter.SelectMemberAdapter
import com.melveren.fakeallmessages.ui.utils.TimeUtil
import com.squareup.picasso.Picasso

import java.io.File

class AddOrEditMessageFragment : BaseFragment(), View.OnClickListener {
    /**
     * Navigation arguments: messageId and the chat's id feed the view model factory, and
     * chat.isGroup decides whether member selection applies at all.
     */
    private val args: AddOrEditMessageFragmentArgs by navArgs()
    /**
     * Nullable because it exists only once onCreateView has run; most methods use !! on it and so
     * must only run while the view is up.
     */
    private var binding: FragmentEditMessageBinding? = null
    private lateinit var viewModel: EditMessageViewModel
    /**
     * Recreated on every message emission with the message's memberPosition as the initial
     * selection; a selectedPosition of -1 means no member is chosen.
     */
    lateinit var selectMemberAdapter: SelectMemberAdapter
    private lateinit var mLayoutManager: LinearLayoutManager
    /**
     * Set to false in onCreate before the view is built, which makes onCreateView show the delete
     * button and the edit title.
     */
    private var isVoiceMessage = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val viewModelFactory = EditMessageViewModelFactory(args.messageId, args.chat.id, appContext())
        viewModel = ViewModelProvider(this, viewModelFactory).get(EditMessageViewModel::class.java)
        isVoiceMessage = false
        // Observers are tied to the fragment rather than its view, so they outlive a recreated
        // view.
        viewModel.finished.observe(this, {
            findNavController().navigateUp()
        })
        // Reads viewModel.message and viewModel.chat instead of the lambda parameter, so chat must
        // already hold a value when a message arrives or the !! throws.
        viewModel.message.observe(this, { message ->
            val initSelectMember = viewModel.message.value!!.memberPosition
            val listMember = viewModel.chat.value!!.members
            val selectListener = MemberSelectListener(this)
            // Built before updateMessageView because that method attaches it to the RecyclerView
            // and the sender listener resets its selection.
            selectMemberAdapter = SelectMemberAdapter(initSelectMember, listMember, selectListener, R.layout.item_member_portrait)
            updateMessageView()
        })
    }

    /**
     * Uses the message field's window token, so it needs the binding and only works while the view
     * exists.
     */
    fun hideKeyboard() {
        val inputMethodManager = mainActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(binding!!.myEditTextMessage.windowToken, 0)
    }

    /**
     * Fills the form from the current message: picks a preview by type, checks the status and
     * sender buttons, wires the sender listener and attaches the member list.
     */
    private fun updateMessageView(){
        // message view: 3 photo, 5 sticker, 2 splitter, 4 voice
        if(viewModel.message.value!!.type == MESSAGE_PHOTO){
            // Photo messages keep a local file path in content.
            Picasso.get().load(File(viewModel.message.value!!.content)).into(binding!!.myImageViewPhoto)
            val photoView = binding!!.myImageViewPhoto
            val layoutParams = photoView.layoutParams as ConstraintLayout.LayoutParams
            // A stored ratio such as "4:3" sizes the preview to the photo's shape.
            var dimensionRatio = "1:1"
            // Falls back to square when the ratio is empty.
            if (!viewModel.message.value!!.dimensionRatio.isEmpty())
                dimensionRatio = viewModel.message.value!!.dimensionRatio
            layoutParams.dimensionRatio = dimensionRatio
            photoView.layoutParams = layoutParams
        } else if(viewModel.message.value!!.type == 5){
            Picasso.get().load("file:///android_asset/"+viewModel.message.value!!.content).into(binding!!.myImageViewPhoto)
            val photoView = binding!!.myImageViewPhoto
            val layoutParams = photoView.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.dimensionRatio = "1:1"
            photoView.layoutParams = layoutParams
        } else if(viewModel.message.value!!.type == 2){
            binding!!.myImageViewPhoto.setImageResource(R.drawable.ic_thumb_big)
            val photoView = binding!!.myImageViewPhoto
            val layoutParams = photoView.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.dimensionRatio = "1:1"
            photoView.layoutParams = layoutParams

            // Tints the splitter thumbnail with the chat's color; SRC_IN keeps the drawable's
            // shape and replaces its color. colorIndex must be a valid index into
            // viewModel.colors.
            val chatColor: Int = viewModel.colors[viewModel.chat.value!!.colorIndex]
            binding!!.myImageViewPhoto.setColorFilter(chatColor, PorterDuff.Mode.SRC_IN)
        } else if(viewModel.message.value!!.type == 4){
            // Voice content holds the duration as an integer string, e.g. "75" sets the seek bar
            // to 75 and the label to TimeUtil.format(75); a non-numeric string makes parseInt
            // throw.
            val time = Integer.parseInt(viewModel.message.value!!.content)
            binding!!.mySeekBarVoiceTime.progress = time
            binding!!.myTextViewVoiceTime.text = TimeUtil.format(time)
            binding!!.mySeekBarVoiceTime.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // Keeps the label in step while the user drags; save reads the progress, not the
                // label.
                override fun onProgressChanged(seek: SeekBar, progress: Int, fromUser: Boolean) {
                    binding!!.myTextViewVoiceTime.text = TimeUtil.format(progress)
                }

                override fun onStartTrackingTouch(p0: SeekBar?) {
                }

                override fun onStopTrackingTouch(p0: SeekBar?) {
                }
            })
        }
        //update message status: 0 sent, 1 delivered, 2 seen
        if(viewModel.message.value!!.status == 0){
            // A status outside 0 to 2 leaves the group's checked button as it was.
            binding!!.myRadioGroupMessageStatus.check(R.id.myRadioButtonSend)
        } else if(viewModel.message.value!!.status == 1){
            binding!!.myRadioGroupMessageStatus.check(R.id.myRadioButtonDelivered)
        } else if(viewModel.message.value!!.status == 2){
            binding!!.myRadioGroupMessageStatus.check(R.id.myRadioButtonSeen)
        }
        // update message direction: 0 from you, 1 from a friend
        if(viewModel.message.value!!.direction == 0){
            binding!!.myRadioGroupFrom.check(R.id.myRadioButtonYou)
            binding!!.myLayoutMembers.visibility = View.GONE
        } else if(viewModel.message.value!!.direction == MESSAGE_AUTHOR_RECEIVER){
            binding!!.myRadioGroupFrom.check(R.id.myRadioButtonYourFriend)
            // The member strip appears only for a group chat that has members, so a one-to-one
            // chat shows no sender choice.
            if(args.chat.isGroup && !viewModel.chat.value!!.members.isEmpty())
                binding!!.myLayoutMembers.visibility = View.VISIBLE
            else
                binding!!.myLayoutMembers.visibility = View.GONE
        }
        // On the first fill this listener is set after the check calls above, so they do not
        // trigger it. Choosing You clears the member selection to -1, which save then stores as
        // memberPosition.
        binding!!.myRadioGroupFrom.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == R.id.myRadioButtonYourFriend) {
                if(args.chat.isGroup && !viewModel.chat.value!!.members.isEmpty())
                    binding!!.myLayoutMembers.visibility = View.VISIBLE
                else{
                    binding!!.myLayoutMembers.visibility = View.GONE
                }
            } else {
                binding!!.myLayoutMembers.visibility = View.GONE
                selectMemberAdapter.selectedPosition = -1
            }
        }

        // The adapter is reattached on every fill because a new one is made for each message
        // emission.
        mLayoutManager = LinearLayoutManager(mainActivity())
        mLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        binding!!.recycleView.layoutManager = mLayoutManager
        binding!!.recycleView.adapter = selectMemberAdapter
        selectMemberAdapter.notifyDataSetChanged()
    }
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // The !! throws if the fragment is shown without a parent container.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_edit_message, container!!, false)
        binding?.lifecycleOwner = this
        // viewModel is already set, since onCreate runs before onCreateView.
        binding?.viewModel = viewModel
        if(isVoiceMessage){
            binding!!.myButtonDelete.visibility = View.GONE
            binding!!.myTextViewTitle.setText(R.string.add_voice_message)
        } else {
            binding!!.myButtonDelete.visibility = View.VISIBLE
            binding!!.myTextViewTitle.setText(R.string.edit_message)
        }

        binding!!.myButtonBack.setOnClickListener(this)
        binding!!.myButtonSave.setOnClickListener(this)
        binding!!.myButtonDelete.setOnClickListener(this)
        binding!!.myImageViewPhoto.setOnClickListener(this)

        // Loaded only after inflation, because the message observer calls updateMessageView, which
        // dereferences binding.
        viewModel.loadMessage()

        return binding!!.root
    }
    override fun onPause() {
        super.onPause()
    }
    override fun onDestroyView() {
        super.onDestroyView()
        // unbind detaches the binding from its variables; the field itself keeps the reference.
        if (binding != null)
            binding!!.unbind()
    }
    override fun onStart() {
        super.onStart()
        // Runs on every start, so the background is set again each time the screen comes back.
        binding!!.myImageViewBackground.loadImage(R.drawable.bg_feature_small, null)
    }

    override fun onClick(v: View?) {
        // Clicks from views with other ids do nothing.
        when (v!!.id) {
            R.id.myButtonBack -> {
                hideKeyboard()
                findNavController().navigateUp()
            }
            R.id.myButtonDelete -> {
                hideKeyboard()
                // A direction of 2 switches the dialog to the dividing-line wording; other
                // directions use the normal delete text.
                var delete_message = getString(R.string.delete_message_confirm)
                if (viewModel.message.value!!.direction == 2)
                    delete_message = getString(R.string.delete_dividing_confirm)
                // The dialog theme follows the app's dark-mode setting.
                val builder = AlertDialog.Builder(mainActivity(), if (appSettings().isDarkMode()) R.style.AlertDialogDark else R.style.AlertDialogLight)
                builder.apply {
                    setCancelable(true)
                    setTitle(R.string.delete_message)
                    setMessage(delete_message)
                    setNegativeButton(R.string.cancel_str, CancelDeleteListener())
                    // Only the positive button receives this fragment, through
                    // AgreeDeleteListener.
                    setPositiveButton(R.string.agree_str, AgreeDeleteListener(this@AddOrEditMessageFragment))
                }
                builder.create().show()
            }
            R.id.myButtonSave -> {
                hideKeyboard()

                // Blank text is rejected, e.g. "   " shows a toast and nothing is saved, but
                // non-blank text is stored untrimmed, so " hi " keeps its spaces.
                if(viewModel.message.value!!.type == 1) {
                    val message = binding!!.myEditTextMessage.editableText.toString()
                    if(message.trim().isEmpty()){
                        Toast.makeText(mainActivity(), getString(R.string.message_can_not_be_null), Toast.LENGTH_SHORT).show()
                        return
                    }
                    viewModel.message.value!!.content = message
                } else if(viewModel.message.value!!.type == 4){
                    // The duration goes back into content as a string, the same form
                    // updateMessageView parses.
                    val time = binding!!.mySeekBarVoiceTime.progress
                    viewModel.message.value!!.content = time.toString()
                }
                // In a group chat a friend-sent message needs a member. Returning here leaves
                // status, direction and memberPosition unchanged, although text or voice content
                // has already been written into the message.
                if(args.chat.isGroup)
                if(binding!!.myRadioGroupFrom.checkedRadioButtonId == R.id.myRadioButtonYourFriend) {
                    if(selectMemberAdapter.selectedPosition == -1){
                        Toast.makeText(mainActivity(), getString(R.string.msg_select_your_friend), Toast.LENGTH_SHORT).show()
                        return
                    }
                }
                // Any id other than sent or delivered, including no checked button (-1), maps to
                // seen (2).
                when(binding!!.myRadioGroupMessageStatus.checkedRadioButtonId){
                    R.id.myRadioButtonSend -> {
                        viewModel.message.value!!.status = 0
                    }
                    R.id.myRadioButtonDelivered -> {
                        viewModel.message.value!!.status = 1
                    }else -> {
                        viewModel.message.value!!.status = 2
                    }
                }
                // If neither sender button is checked, direction keeps its previous value.
                when(binding!!.myRadioGroupFrom.checkedRadioButtonId){
                    R.id.myRadioButtonYou -> {
                        viewModel.message.value!!.direction = 0
                    }
                    R.id.myRadioButtonYourFriend -> {
                        viewModel.message.value!!.direction = MESSAGE_AUTHOR_RECEIVER
                    }else ->{

                    }
                }
                // Written whatever the direction; it is -1 when no member is selected.
                viewModel.message.value!!.memberPosition = selectMemberAdapter.selectedPosition
                viewModel.saveMessage()
            }
            R.id.myImageViewPhoto -> {
                // Tapping the preview replaces its source: photos go through the activity's photo
                // chooser and stickers through a sticker dialog, while splitter and voice previews
                // ignore the tap.
                if(viewModel.message.value!!.type == MESSAGE_PHOTO){
                    mainActivity().choosePhoto()
                } else if(viewModel.message.value!!.type == 5){
                    val stickerSelectDialog = StickerDialogFragment()
                    // The dialog is shown in the child fragment manager under the tag
                    // Select_Sticker, with a listener that holds this fragment.
                    stickerSelectDialog.setOnStickerSelectedListener(StickerSelectListener(this))
                    stickerSelectDialog.show(childFragmentManager, "Select_Sticker")
                }
            }
        }
    }
}
