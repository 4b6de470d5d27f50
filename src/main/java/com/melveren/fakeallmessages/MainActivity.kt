/*
 * Hosts the navigation graph and handles photos for its fragments. On first creation it loads the
 * most recent chat, or stores a new default one, and passes it to the nav host as the "chat"
 * argument; on recreation the fragment manager restores the host instead. openPhotoSheet offers a
 * gallery pick or a screenshot, and the pick's target is kept in pickForEdit until the result
 * arrives. A picked image is copied into app storage and its size read. It then goes either into
 * the edit screen's message or into the chat, depending on pickForEdit and which fragment is on
 * top.
 */
package com.melveren.fakeallmessages

import ads.AdHelper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import com.melveren.fakeallmessages.data.model.ChatModel
import com.melveren.fakeallmessages.data.model.type.ChatResult
import com.melveren.fakeallmessages.data.source.ChatLocalSource
import com.melveren.fakeallmessages.ui.message.addchat.AddOrEditMessageFragment
import com.melveren.fakeallmessages.ui.message.addchat.EditMessageViewModel
import com.melveren.fakeallmessages.ui.message.base.BaseChatFragment
import java.io.File

/** Opens the most recently used chat, first making one when the database holds none. */
class MainActivity : AppCompatActivity() {
    val adHelper = AdHelper()
    val settings by lazy { AppSettings(this) }
    /**
     * Set just before the picker launches and read when its result arrives. It isn't saved, so
     * after the process is recreated it is false again.
     */
    private var pickForEdit = false
    /**
     * Registered as a field so registration happens before the activity starts, which the result
     * API requires. The uri is null when the user cancels.
     */
    private val photoPicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) onPhotoPicked(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) return
        val chats = ChatLocalSource(App.instance.database)
        // The new chat is inserted first so it carries a database id when it is handed to the
        // graph.
        val chat = chats.latestChat() ?: ChatModel(name = getString(R.string.default_chat_name)).also { chats.addChat(it) }
        val host = NavHostFragment.create(R.xml.nav_graph, bundleOf("chat" to chat))
        supportFragmentManager.beginTransaction().replace(android.R.id.content, host).setPrimaryNavigationFragment(host).commit()
    }

    fun openPhotoSheet(view: View, forEdit: Boolean) {
        val items = arrayOf(getString(R.string.photo), getString(R.string.screenshot))
        // Item 0 is the photo pick and item 1 is the screenshot.
        AlertDialog.Builder(this).setItems(items) { _, which ->
            if (which == 1) saveScreenshot(view) else if (forEdit) choosePhoto() else openPhoto()
        }.show()
    }

    fun openPhoto() {
        pickForEdit = false
        photoPicker.launch("image/*")
    }

    fun choosePhoto() {
        pickForEdit = true
        photoPicker.launch("image/*")
    }

    private fun saveScreenshot(view: View) {
        // The view must already be laid out, since a width or height of 0 makes createBitmap
        // throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(filesDir, "screenshot_${System.currentTimeMillis()}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        Toast.makeText(this, getString(R.string.screenshot_saved, file.path), Toast.LENGTH_SHORT).show()
    }

    private fun onPhotoPicked(uri: Uri) {
        val file = File(filesDir, "photo_${System.currentTimeMillis()}")
        // Copying gives later loads a plain file path rather than the content uri.
        contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        // Only the size is decoded and no pixels are allocated. For a 1080x1920 image ratio
        // becomes "1080:1920"; if decoding fails the bounds stay -1, giving "-1:-1".
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        val ratio = "${bounds.outWidth}:${bounds.outHeight}"
        // The nav host's child manager holds the current destination as its primary fragment.
        val fragment = supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment
        if (pickForEdit && fragment is AddOrEditMessageFragment) {
            val message = ViewModelProvider(fragment)[EditMessageViewModel::class.java].message
            // Assigning value again notifies observers, so the edit binding redraws with the new
            // photo.
            message.value = message.value!!.also {
                it.content = file.path
                it.dimensionRatio = ratio
            }
        } else if (fragment is BaseChatFragment) {
            // The ChatResult is built from the chat as the view model currently holds it, not as
            // it is stored.
            fragment.sendMediaMessage(file.path, ratio, ChatResult(fragment.messageViewModel.chatModelLiveData.value!!))
        }
    }
}
