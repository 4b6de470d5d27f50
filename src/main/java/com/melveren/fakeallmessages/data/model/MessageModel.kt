/*
 * id starts at 0 and is set only by storage reads or by callers after a store. direction takes its
 * first value from the authorId constructor argument.
 */
package com.melveren.fakeallmessages.data.model

import java.io.Serializable

/** One row of a chat; type, direction and status values are listed in app.message.chat's constants. */
class MessageModel(
    var chatId: Long,
    var type: Int,
    var time: Long,
    var memberPosition: Int = -1,
    var status: Int = 0,
    var content: String = "",
    var dimensionRatio: String = "",
    var value: Int = 0,
    authorId: Int = 0,
    var read: Boolean = false
) : Serializable {
    var id = 0L
    var direction = authorId
}
