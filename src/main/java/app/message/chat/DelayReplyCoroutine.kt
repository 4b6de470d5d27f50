package app.message.chat

import com.melveren.fakeallmessages.data.model.MessageModel
import com.melveren.fakeallmessages.data.model.PhotoModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Date
import java.util.Random

internal class DelayReplyCoroutine(
    private val viewModel: MessageViewModel
) {

    suspend fun invokeSuspend() {
        withContext(Dispatchers.IO) {
            val random = Random()
            val list = mutableListOf<MessageModel>()
            // Half the time, two typing rows (plain, then in progress) come before the reply.
            if (random.nextBoolean()) {
                list.add(MessageModel(viewModel.chatId, MESSAGE_TYPING, Date().time, authorId = MESSAGE_AUTHOR_RECEIVER))
                list.add(
                    MessageModel(
                        viewModel.chatId, MESSAGE_TYPING, Date().time, authorId = MESSAGE_AUTHOR_RECEIVER,
                        status = MESSAGE_STATUS_PROGRESS
                    )
                )
            }
            // nextInt(3) + 1 yields type 1, 2 or 3 (text, like, photo).
            val replyMessage = MessageModel(
                viewModel.chatId, random.nextInt(3) + 1, Date().time, authorId = MESSAGE_AUTHOR_RECEIVER
            )
            val id = viewModel.messageRepository.addMessage(replyMessage)
            replyMessage.id = id
            list.add(replyMessage)
            // For a photo entry, a size such as "640x480" (each side 1–1080) goes to addPhoto, and
            // its path is put in content before addMessage stores it again.
            list.find { it.type == MESSAGE_PHOTO }?.let {
                val path = viewModel.addPhoto("${(1..1080).random()}x${(1..1080).random()}")
                viewModel.messageRepository.addPhotoMessage(PhotoModel(path, 0, viewModel.chatId))
                it.content = path
                viewModel.messageRepository.addMessage(it)
            }
            // The shown list is only changed on the main thread, where the other message jobs change it.
            withContext(Dispatchers.Main) {
                val messages = viewModel.messageListLiveData.value!!
                // A trailing typing row is dropped before the new rows are appended.
                if (messages.last().type == MESSAGE_TYPING) {
                    messages.removeAt(messages.size - 1)
                }
                messages.addAll(list)
                viewModel.saveMessages(messages)
                viewModel.messageListLiveData.value = messages
            }
        }
    }
}
