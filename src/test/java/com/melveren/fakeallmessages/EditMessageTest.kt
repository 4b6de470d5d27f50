/*
 * Tests of the message editor. Each test stores a message, opens the editor as a user would,
 * changes fields or media, then checks the repository and the chat screen it returns to. Covered
 * cases: voice, like and photo display; text, status and side; group members; delete confirmation;
 * new photos and stickers; leaving without saving.
 */
package com.melveren.fakeallmessages

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.melveren.fakeallmessages.data.model.ChatModel
import com.melveren.fakeallmessages.data.model.MessageModel
import com.melveren.fakeallmessages.data.model.User
import com.melveren.fakeallmessages.ui.message.addchat.AddOrEditMessageFragment
import com.melveren.fakeallmessages.ui.message.chat.MessageFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

class EditMessageTest : AppTest() {
    /**
     * colorIndex 2 selects the third chat colour, which the like icon should take on.
     */
    private val chat = ChatModel(name = "Ann", isBlank = true, colorIndex = 2)
    private val group = ChatModel(name = "Team", isGroup = true, isBlank = true, members = listOf(User(name = "Bo"), User(name = "Cy")))

    /** Opens the editor as the app does: the row's menu, then update; a like's menu has none, so it goes there directly. */
    private fun edit(chat: ChatModel, message: MessageModel) {
        val screen = start(chat, message)
        if (message.type == 2) {
            screen.findNavController().navigate(R.id.addOrEditMessageFragment, bundleOf("messageId" to message.id, "chat" to chat))
        } else {
            screen.row(1).performClick()
            idle()
            popup(R.string.update)
        }
        idle()
        assertTrue(screen<Any>() is AddOrEditMessageFragment)
    }

    /**
     * single() fails unless exactly one message is stored.
     */
    private fun save(chat: ChatModel): MessageModel {
        click(R.id.myButtonSave)
        return stored(chat).single()
    }

    private fun toast(text: Int) = assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast())

    @Test
    fun opensAVoiceMessageFromAGroupMember() {
        // Voice (type 4), member 1, status 1, from the friend, lasting 75 seconds.
        edit(group, MessageModel(0, 4, 1, 1, 1, "75", authorId = 1))
        // Content "75" sets the seek bar to 75 and the time text to "1:15".
        assertEquals(75 to "1:15", view<SeekBar>(R.id.mySeekBarVoiceTime).progress to view<TextView>(R.id.myTextViewVoiceTime).text.toString())
        assertEquals(R.id.myRadioButtonDelivered, view<RadioGroup>(R.id.myRadioGroupMessageStatus).checkedRadioButtonId)
        assertEquals(R.id.myRadioButtonYourFriend, view<RadioGroup>(R.id.myRadioGroupFrom).checkedRadioButtonId)
        // Both group members are listed, and the member section is visible.
        assertEquals(2 to View.VISIBLE, view<RecyclerView>(R.id.recycleView).adapter!!.itemCount to view<View>(R.id.myLayoutMembers).visibility)
    }

    @Test
    fun opensALikeInTheChatColourAndAPhotoWithItsRatio() {
        edit(chat, MessageModel(0, 2, 1))
        val colour = activity.resources.getIntArray(R.array.chat_colors)[2]
        // The like icon is tinted with chat_colors[2].
        assertEquals(colour, (view<ImageView>(R.id.myImageViewPhoto).colorFilter as PorterDuffColorFilter).color)
        edit(chat, MessageModel(0, 3, 1, content = "/none.png", dimensionRatio = "4:3"))
        // A photo's stored ratio is applied to the image view's layout.
        assertEquals("4:3", (view<View>(R.id.myImageViewPhoto).layoutParams as ConstraintLayout.LayoutParams).dimensionRatio)
    }

    @Test
    fun savesTextStatusAndSideThenReturns() {
        edit(chat, text("old"))
        assertEquals("old", view<EditText>(R.id.myEditTextMessage).text.toString())
        view<EditText>(R.id.myEditTextMessage).setText("   ")
        click(R.id.myButtonSave)
        // Whitespace-only text is refused with a toast.
        toast(R.string.message_can_not_be_null)
        view<EditText>(R.id.myEditTextMessage).setText(" new ")
        view<RadioGroup>(R.id.myRadioGroupMessageStatus).check(R.id.myRadioButtonSend)
        view<RadioGroup>(R.id.myRadioGroupFrom).check(R.id.myRadioButtonYourFriend)
        // Saved text is not trimmed. Send gives status 0, and your friend gives direction 1.
        assertEquals(listOf(" new ", 0, 1), save(chat).let { listOf(it.content, it.status, it.direction) })
        assertEquals(" new ", screen<MessageFragment>().texts()[1])
    }

    @Test
    fun groupMessageFromAFriendNeedsAMemberAndUnknownStatusSavesAsSeen() {
        edit(group, MessageModel(0, 2, 1, status = 3, authorId = 1))
        click(R.id.myButtonSave)
        // A group message from a friend cannot be saved until a member is chosen.
        toast(R.string.msg_select_your_friend)
        view<RecyclerView>(R.id.recycleView).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Choosing member 1 allows the save, and status 3 is saved as 2.
        assertEquals(1 to 2, save(group).let { it.memberPosition to it.status })
    }

    @Test
    fun deleteAsksFirst() {
        edit(chat, MessageModel(0, 1, 1, content = "x", authorId = 2))
        click(R.id.myButtonDelete)
        assertEquals(activity.getString(R.string.delete_dividing_confirm), dialogText(android.R.id.message))
        // The negative button keeps the message.
        dialogButton(AlertDialog.BUTTON_NEGATIVE)
        click(R.id.myButtonDelete)
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        // The positive button deletes it and returns to the chat screen.
        assertTrue(stored(chat).isEmpty() && screen<Any>() is MessageFragment)
    }

    @Test
    fun newPhotoIsStoredOnSave() {
        edit(chat, MessageModel(0, 3, 1, content = "/none.png", dimensionRatio = "1:1"))
        val picked = File(activity.cacheDir, "p.png").apply { writeBytes(activity.resources.openRawResource(R.drawable.ic_thumb_big).readBytes()) }
        click(R.id.myImageViewPhoto)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        idle()
        val saved = save(chat)
        // The new photo is stored as an existing file with its own size, 96:96.
        assertEquals(true to "96:96", File(saved.content).exists() to saved.dimensionRatio)
    }

    @Test
    fun newStickerIsStoredOnSave() {
        edit(chat, MessageModel(0, 5, 1, content = "stickers/sticker_1.png"))
        click(R.id.myImageViewPhoto)
        // Dialog item 1 replaces the first sticker with the second.
        dialogItem(1)
        assertEquals("stickers/sticker_2.png", save(chat).content)
    }

    @Test
    fun backReturnsUnchangedAndTheBackgroundShows() {
        edit(chat, text("same"))
        // Waits for the background image to load asynchronously.
        waitFor { view<ImageView>(R.id.myImageViewBackground).drawable != null }
        view<EditText>(R.id.myEditTextMessage).setText("other")
        click(R.id.myButtonBack)
        // Back leaves the message as it was, both in storage and in the chat list.
        assertEquals("same" to "same", stored(chat).single().content to screen<MessageFragment>().texts()[1])
    }
}
