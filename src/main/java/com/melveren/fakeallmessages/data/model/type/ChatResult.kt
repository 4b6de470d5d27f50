package com.melveren.fakeallmessages.data.model.type

import com.melveren.fakeallmessages.data.model.ChatModel

/** A chat as the database last stored it, or the chat a picked photo goes to. */
class ChatResult(val chat: ChatModel)
