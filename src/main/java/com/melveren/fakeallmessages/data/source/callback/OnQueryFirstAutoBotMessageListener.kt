/*
 * Receives the chat's earliest bot reply, or null when it has none.
 */
package com.melveren.fakeallmessages.data.source.callback

import com.melveren.fakeallmessages.data.model.AutoBotMessage

interface OnQueryFirstAutoBotMessageListener {
    fun onResult(autoBotMessage: AutoBotMessage?)
}
