package com.elvator.chat.sdk.bean

/**
 * The JSON content of a card message (msg_type 7 and 13).
 */
class MsgContentBean {
    var type: String? = null
    var msg_type: String? = null
    var receiver_name: String? = null
    var title: String? = null
    var text: String? = null
}
