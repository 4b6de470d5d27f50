/*
 * Tests of the chat screen. They cover the default chat, friend replies with and without the
 * typing row, row and info menus, time dividers, chat details, call screens, block and
 * notification settings, and screenshots. Each test starts the app over stored data and checks
 * both what the list shows and what the repository holds.
 */
package com.melveren.fakeallmessages

import android.Manifest
import android.graphics.BitmapFactory
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleRegistry
import com.melveren.fakeallmessages.data.model.ChatModel
import com.melveren.fakeallmessages.data.model.MessageModel
import com.melveren.fakeallmessages.data.model.User
import com.melveren.fakeallmessages.ui.info.ChatInfoFragment
import com.melveren.fakeallmessages.ui.message.chat.MessageFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

class ChatTest : AppTest() {
    /**
     * isBlank marks a chat whose replies come without a typing row, as the tests below show.
     */
    private val chat = ChatModel(name = "Ann", isBlank = true)

    private fun MessageFragment.clickRow(position: Int) = row(position).performClick().also { idle() }

    /** Also the README's start example: it prints what the chat screen shows. */
    @Test
    fun startOpensTheChatScreenWithItsHeaderRow() {
        // With nothing stored, the app shows a chat whose only row reads "Friend".
        val screen = start()
        val composer = "'${screen.binding!!.myEditTextType.text}' [${view<Button>(R.id.myButtonLikeOrSend).text}]"
        println("Chat: ${screen.viewModel.chatModelLiveData.value!!.name}\nRows: ${screen.texts()}\nComposer: $composer")
        assertEquals(listOf("Friend") to "'' [Like]", screen.texts() to composer)
        // lastTime 5 makes Bo the most recent chat, so starting again opens Bo.
        chats.addChat(ChatModel(name = "Bo", lastTime = 5))
        assertEquals(listOf("Bo"), start().texts())
    }

    @Test
    fun friendRepliesAfterTheTypingRow() {
        // Not blank, so a typing row appears before the reply.
        val friend = ChatModel(name = "Bo")
        val screen = start(friend)
        send()
        screen.waitRows(3)
        // After a send, the rows are the header, the sent like and a row of type 7.
        assertEquals(7, screen.rows.last().type)
        later(3)
        // Three seconds later the reply is stored and becomes the last row.
        waitFor { stored(friend).size == 2 && screen.rows.last().id == stored(friend)[1].id }
        // The reply comes from the friend (direction 1) with a type from 1 to 3, and no row with
        // direction 2 remains.
        assertTrue(stored(friend)[1].let { it.direction == 1 && it.type in 1..3 } && screen.rows.none { it.direction == 2 })
    }

    @Test
    fun blankChatGetsNoTypingRowButStillAReply() {
        val screen = start(chat)
        send()
        screen.waitRows(2)
        // A blank chat has only the header and the sent message.
        assertEquals(stored(chat).single().id, screen.rows.last().id)
        later(3)
        waitFor { stored(chat).size == 2 }
    }

    @Test
    fun photoReplyImageHasTheGivenSize() {
        // addPhoto takes "widthxheight" and returns the path of an image file of that size.
        val path = start().viewModel.addPhoto("30x20")
        assertEquals(30 to 20, BitmapFactory.decodeFile(path).let { it.width to it.height })
    }

    @Test
    fun rowMenuRemovesAndReopenedChatKeepsTheRest() {
        val screen = start(chat, text("a"), text("b", 1), text("c"))
        // Row 2 is "b", which the friend sent.
        screen.clickRow(2)
        assertEquals(listOf("Remove", "Update"), popupTitles())
        popup(R.string.remove)
        // A fresh start lists the chat from storage again, so the removal has been saved.
        assertEquals(listOf("Ann", "a", "c"), start().texts())
    }

    @Test
    fun readRowsHideRemoveAndUpdateAndHeaderOpensDetails() {
        val screen = start(chat, MessageModel(0, 1, 1, read = true))
        // A read message has an empty menu.
        screen.clickRow(1)
        assertTrue(popupTitles().isEmpty())
        // The header row opens the chat details.
        screen.clickRow(0)
        assertTrue(screen<Any>() is ChatInfoFragment)
    }

    @Test
    fun likeRowMenuAddsATimeDividerOrDeletes() {
        val screen = start(chat, MessageModel(0, 2, 5000), MessageModel(0, 2, 6000))
        screen.clickRow(1)
        popup(R.string.time)
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        screen.clickRow(2)
        popup(R.string.delete)
        screen.waitRows(3)
        // What stays stored is the divider (type 1, direction 2, time 0) and the like at 5000. The
        // like at 6000 was deleted.
        assertEquals(listOf(Triple(1, 2, 0L), Triple(2, 0, 5000L)), stored(chat).map { Triple(it.type, it.direction, it.time) })
        assertTrue(screen.texts()[2].isNotEmpty())
    }

    @Test
    fun infoMenuAddsADividerAndDeletesAll() {
        val screen = start(chat, text("a"))
        click(R.id.myButtonInfo)
        popup(R.string.add_time)
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        // A divider from the info menu is stored with direction 2, next to the text message.
        assertEquals(listOf(0, 2), stored(chat).map { it.direction }.sorted())
        click(R.id.myButtonInfo)
        popup(R.string.delete_all)
        assertEquals(listOf("Ann"), screen.texts())
        assertTrue(stored(chat).isEmpty())
    }

    @Test
    fun darkModePicksTheOtherInfoMenu() {
        start(chat)
        // The setting is changed after the screen opened; the assertion below checks that opening
        // the info menu uses the dark icon.
        activity.getSharedPreferences("settings", 0).edit().putBoolean("dark_mode", true).commit()
        click(R.id.myButtonInfo)
        val icon = (popupItems().adapter.getItem(0) as MenuItem).icon!!
        assertEquals(R.drawable.ic_menu_dark, shadowOf(icon).createdFromResId)
    }

    @Test
    fun chatDetailsShowTheGroupAndBackReturns() {
        val chatScreen = start(ChatModel(name = "Team", isGroup = true, members = listOf(User(name = "Bo"))))
        // Records the observer count so a return trip can be checked for leftover observers.
        val observers = (chatScreen.lifecycle as LifecycleRegistry).observerCount
        click(R.id.myLayoutAvatar)
        assertEquals("Team\nBo", (screen<ChatInfoFragment>().view as TextView).text.toString())
        // Leaving the chat destroys its view, so the binding is null.
        assertEquals(null, chatScreen.binding)
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        // Back returns to the same fragment instance.
        assertTrue(screen<Any>() === chatScreen)
        assertEquals(observers, (chatScreen.lifecycle as LifecycleRegistry).observerCount)
    }

    @Test
    fun callAndVideoCallScreensEndWithOneButton() {
        start(chat)
        click(R.id.myButtonVideoCall)
        // The video call dialog has no title check here; its message is the video call text.
        assertEquals("Video call…", dialogText(android.R.id.message))
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        // The single button dismisses the call dialog.
        assertFalse(dialog().isShowing)
        click(R.id.myButtonCall)
        assertEquals("Ann" to "Voice call…", dialogText(androidx.appcompat.R.id.alertTitle) to dialogText(android.R.id.message))
    }

    @Test
    fun unblockAndNotificationsOffAreStored() {
        val binding = start(ChatModel(name = "Ann", blocked = true, notifications = true)).binding!!
        // A blocked chat with notifications on shows both bars.
        assertEquals("Unblock Ann", binding.myButtonUnBlock.text.toString())
        assertEquals(View.VISIBLE to View.VISIBLE, binding.myLayoutBlock.visibility to binding.myTextViewTurnNotification.visibility)
        click(R.id.myButtonUnBlock)
        click(R.id.myTextViewTurnNotification)
        assertEquals(View.GONE to View.GONE, binding.myLayoutBlock.visibility to binding.myTextViewTurnNotification.visibility)
        // Both flags are written back as false.
        assertFalse(chats.latestChat()!!.let { it.blocked || it.notifications })
    }

    @Test
    fun photoSheetAsksForPermissionThenSavesAScreenshot() {
        start(chat)
        click(R.id.myButtonTakeScreenShot)
        // The first click only asks for the two storage permissions, with request code 124.
        assertEquals(124, shadowOf(activity).lastRequestedPermission.requestCode)
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        click(R.id.myButtonMoreOption)
        // Once permissions are granted, option 1 of the more-options dialog saves a screenshot.
        // Its path follows the toast prefix.
        dialogItem(1)
        assertTrue(File(ShadowToast.getTextOfLatestToast().removePrefix("Screenshot saved to ")).length() > 0)
    }
}
