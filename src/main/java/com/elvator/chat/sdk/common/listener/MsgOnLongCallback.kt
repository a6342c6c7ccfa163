package com.elvator.chat.sdk.common.listener

import android.view.View
import com.elvator.chat.sdk.entity.Message

/** A long press on a message: 0 own message (withdraw), 1 reply (look). */
interface MsgOnLongCallback {
    fun back(type: Int, anchor: View, msg: Message)
}
