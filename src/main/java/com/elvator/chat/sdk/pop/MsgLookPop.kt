package com.elvator.chat.sdk.pop

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.elvator.chat.sdk.R

/** The pop of a reply: reply (type 2) and look at the quoted message (type 3). */
class MsgLookPop(context: Context) : MsgPop(LayoutInflater.from(context).inflate(R.layout.star_pop_msg_look, null)) {

    init {
        contentView.findViewById<View>(R.id.tv_reply)?.setOnClickListener { callBack(2) }
        contentView.findViewById<View>(R.id.tv_look)?.setOnClickListener { callBack(3) }
    }
}
