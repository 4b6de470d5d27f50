/*
 * Deletes one message from the repository and from the shown list, then saves and publishes the
 * list, which must not be null.
 */
package app.message.chat

import com.melveren.fakeallmessages.data.model.MessageModel

internal class DeleteMessageCoroutine(
    private val viewModel: MessageViewModel,
    private val message: MessageModel
) {

    suspend fun invokeSuspend() {
        val messages = viewModel.messageListLiveData.value
        viewModel.messageRepository.deleteMessage(message)
        messages!!.remove(message)
        viewModel.saveMessages(messages)
        viewModel.messageListLiveData.value = messages
    }
}
