package com.elvator.chat.sdk.common.listener

import com.elvator.chat.sdk.entity.Message

/** What the chat list asks of its host: 1 edit a withdrawn message, 3 reply to a message. */
interface PublicCallback {
    fun back(type: Int, msg: Message)
}
