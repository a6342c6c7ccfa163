package com.elvator.chat.sdk.bean

/**
 * The link card of a message: the page's title, description, icon and URL.
 */
class MsgWebInfoBean {
    var title: String? = null
    var des: String? = null
    var icon: String? = null
    var webUrl: String? = null
}
