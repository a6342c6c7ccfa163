package com.elvator.chat.sdk.bean

/**
 * The JSON content of a robot message (msg_type 18): its kind, text, the speech options and the
 * option a player picked.
 */
class RobotContentMsgBean {
    var msg_type: String? = null
    var text: String? = null
    var items: List<RobotContentMsgBean>? = null
    var item: RobotContentMsgBean? = null
}
