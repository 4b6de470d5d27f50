/*
 * Stores a sent message, updates the chat's last time, and replaces a trailing typing entry in the
 * shown list with the message. Unless skipDelay is set, a found latest chat result adds a typing
 * entry for a non-blank chat and schedules the view model's runnable after 1 to 3 seconds.
 */
package app.message.chat

import androidx.lifecycle.viewModelScope
import com.melveren.fakeallmessages.data.model.MessageModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Date

internal class AddNewMessageCoroutine(
    private val viewModel: MessageViewModel,
    private val message: MessageModel,
    private val skipDelay: Boolean
) {

    suspend fun invokeSuspend(): Job {
        val chatModel = viewModel.chatModelLiveData.value!!
        chatModel.lastTime = Date().time
        val id = viewModel.messageRepository.addMessage(message)
        viewModel.updateChatModel(chatModel, false)
        val messages = viewModel.messageListLiveData.value!!
        // Type 7 marks the typing indicator at the end of the list
        if (messages.last().type == MESSAGE_TYPING)
            messages.removeAt(messages.size - 1)
        // The message is appended only when its id differs from the id the repository returned, so
        // a message that already carries that id is not added a second time.
        if (message.id != id) {
            message.id = id
            messages.add(message)
        }

        if (!skipDelay) {
            viewModel.chatResult = withContext(Dispatchers.IO) {
                viewModel.chatLocalSource.fetchLatest(viewModel.chatId)
            }
            if (viewModel.chatResult != null) {
                // A blank chat gets no typing entry, but the delayed runnable is still scheduled
                // below.
                if (!viewModel.chatModelLiveData.value!!.isBlank) {
                    val typingMessage = MessageModel(
                        viewModel.chatModelLiveData.value!!.id,
                        MESSAGE_TYPING,
                        Date().time,
                        -1,
                        0,
                        "",
                        "",
                        0,
                        2,
                        false
                    ).also { it.status = MESSAGE_STATUS_PROGRESS }
                    messages.add(typingMessage)
                }
                viewModel.delayMillis = (1000L..3000L).random()
                // Removing any pending post first leaves only one delayed run; for example, a new
                // delay of 2400 ms replaces an earlier one.
                viewModel.handler.removeCallbacks(viewModel.runnable)
                viewModel.handler.postDelayed(viewModel.runnable, viewModel.delayMillis)
            }
        }
        viewModel.saveMessages(messages)
        return viewModel.viewModelScope.launch {
            viewModel.messageListLiveData.value = messages
        }
    }
}
