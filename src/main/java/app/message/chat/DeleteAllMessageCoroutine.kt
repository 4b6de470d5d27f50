/*
 * Deletes every stored message of the chat off the main thread, then resets the shown list to the
 * single message from createMessage, saves that list and publishes it.
 */
package app.message.chat

import com.melveren.fakeallmessages.data.model.MessageModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DeleteAllMessageCoroutine(
    private val viewModel: MessageViewModel
) {

    suspend fun invokeSuspend() {
        withContext(Dispatchers.IO) {
            viewModel.messageRepository.deleteAllMessages(viewModel.chatId)
        }
        val messages = mutableListOf<MessageModel>()
        messages.add(viewModel.createMessage())
        viewModel.saveMessages(messages)
        viewModel.messageListLiveData.value = messages
    }
}
