package com.elvator.chat.sdk.common.listener

import com.elvator.chat.sdk.entity.Message

/** A pop's action: 1 withdraw, 2 reply, 3 look. */
interface MsgOperationCallback {
    fun back(type: Int, msg: Message)
}
