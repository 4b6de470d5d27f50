/*
 * Tests of the message composer. They cover typing state, the like/send button, the send/receive
 * menu, group member choice, auto-bot chats, and photo, sticker and voice drafts. Each test drives
 * the real widgets, waits for the list to update, and checks the stored messages.
 */
package com.melveren.fakeallmessages

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.melveren.fakeallmessages.data.model.ChatModel
import com.melveren.fakeallmessages.data.model.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

class ComposerTest : AppTest() {
    private val chat = ChatModel(name = "Ann", isBlank = true)

    private fun type(text: String) = view<EditText>(R.id.myEditTextType).setText(text)

    private fun likeOrSend() = view<Button>(R.id.myButtonLikeOrSend).text.toString()

    /**
     * MotionEvent action 0 is ACTION_DOWN.
     */
    private fun touchInput() = view<EditText>(R.id.myEditTextType).dispatchTouchEvent(MotionEvent.obtain(0, 0, 0, 0f, 0f, 0))

    @Test
    fun typingStateAndLikeOrSend() {
        val screen = start(chat)
        touchInput()
        // Typing hides the photo button.
        assertEquals(true to View.GONE, screen.binding!!.isTyping to view<View>(R.id.myButtonPhoto).visibility)
        click(R.id.myButtonMoreOption)
        // The more-options button ends typing and, before any screenshot choice, requests no
        // permission.
        assertEquals(false to null, screen.binding!!.isTyping to shadowOf(activity).lastRequestedPermission)
        touchInput()
        // Four seconds passes the typing delay, so typing ends on its own.
        later(4)
        assertEquals(false, screen.binding!!.isTyping)
        type("hi")
        assertEquals("Send", likeOrSend())
        type("")
        assertEquals("Like", likeOrSend())
    }

    @Test
    fun sendAndReceiveChooseTheSide() {
        val screen = start(chat)
        type("  hello  ")
        // Text is trimmed before it is stored as a type 1 message.
        send()
        // With the input now empty, the second send is a like (type 2) from the friend, which
        // shows as an empty row.
        send(R.string.receive)
        screen.waitRows(3)
        assertEquals(listOf(Triple(1, "hello", 0), Triple(2, "", 1)), stored(chat).map { Triple(it.type, it.content, it.direction) })
        assertEquals(listOf("Ann", "hello", ""), screen.texts())
    }

    @Test
    fun groupReceiveAsksForTheMemberOrRefusesWithoutMembers() {
        val group = ChatModel(name = "Team", isGroup = true, members = listOf(User(name = "Bo"), User(name = "Cy")))
        start(group)
        send(R.string.receive)
        // Item 1 of the member dialog picks the second member.
        dialogItem(1)
        assertEquals(1, stored(group).single().memberPosition)
        // lastTime Long.MAX_VALUE makes this the chat that start opens.
        val empty = ChatModel(name = "Empty", isGroup = true, lastTime = Long.MAX_VALUE)
        start(empty)
        send(R.string.receive)
        // A group with no members refuses with a toast and stores nothing.
        assertEquals(activity.getString(R.string.no_members), ShadowToast.getTextOfLatestToast())
        assertTrue(stored(empty).isEmpty())
    }

    @Test
    fun autoBotChatSendsAtOnceFromYouKeepingTheKind() {
        val screen = start(chat)
        // A row in auto_bot_messages for this chat makes the button send at once, with no
        // send/receive menu.
        App.instance.database.writableDatabase.insert("auto_bot_messages", null, ContentValues().apply { put("chat_id", chat.id); put("content", "hi") })
        click(R.id.myButtonLikeOrSend)
        screen.waitRows(2)
        assertEquals(listOf(2 to 0), stored(chat).map { it.type to it.direction })
    }

    @Test
    fun pickedPhotoIsPreviewedThenSent() {
        val screen = start(chat)
        // The chosen image is the avatar drawable's bytes, copied into the cache folder.
        val picked = File(activity.cacheDir, "p.png").apply { writeBytes(activity.resources.openRawResource(R.drawable.ic_avatar).readBytes()) }
        click(R.id.myButtonPhoto)
        // Returns the picked file to the photo picker request that the click started.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        idle()
        assertEquals(View.VISIBLE, screen.binding!!.myLayoutImagePreview.visibility)
        send()
        screen.waitRows(2)
        val photo = stored(chat).single()
        // A photo is type 3, and its ratio is stored as width:height text.
        assertEquals(3 to "48:48", photo.type to photo.dimensionRatio)
        assertTrue(File(photo.content).exists())
    }

    @Test
    fun stickerIsPreviewedThenSent() {
        val screen = start(chat)
        click(R.id.myButtonSticker)
        // Dialog item 0 is the first sticker.
        dialogItem(0)
        assertEquals(View.VISIBLE, screen.binding!!.myImageViewPreview.visibility)
        send()
        screen.waitRows(2)
        assertEquals(5 to "stickers/sticker_1.png", stored(chat).single().let { it.type to it.content })
    }

    @Test
    fun voiceDraftFollowsTheSeekBar() {
        val screen = start(chat)
        click(R.id.myButtonVoice)
        // A voice draft starts at 10 seconds.
        assertEquals("0:10", screen.binding!!.voiceProgressText.text.toString())
        // Changing the progress updates both the text and the draft's content.
        screen.binding!!.voiceSeekBar.progress = 75
        assertEquals("1:15", screen.binding!!.voiceProgressText.text.toString())
        send()
        screen.waitRows(2)
        assertEquals(4 to "75", stored(chat).single().let { it.type to it.content })
    }

    @Test
    fun draftsAreDroppedByDismissAndBack() {
        val screen = start(chat)
        click(R.id.myButtonVoice)
        click(R.id.myButtonDismiss)
        // Dismiss drops the draft, so the button returns to Like.
        assertEquals(null to "Like", screen.pendingMessage to likeOrSend())
        click(R.id.myButtonVoice)
        activity.onBackPressedDispatcher.onBackPressed()
        // Back also drops the draft and hides the preview, and the screen stays open.
        assertEquals(null to View.GONE, screen.pendingMessage to screen.binding!!.myLayoutImagePreview.visibility)
    }

    @Test
    fun longClickSendsALikeFromYouThatStays() {
        val screen = start(chat, text("hi", 1))
        // A long click on the friend's row sends a like from you.
        screen.row(1).performLongClick()
        screen.waitRows(3)
        assertEquals(listOf(1 to 1, 2 to 0), stored(chat).map { it.type to it.direction })
        // Reopening the app still shows the like, so it was stored.
        assertEquals(listOf("Ann", "hi", ""), start().texts())
    }
}
