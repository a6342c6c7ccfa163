package com.elvator.chat.sdk

import com.elvator.chat.sdk.bean.User

/**
 * The chat's shared state that the host sets: the current customer-service session.
 */
class StarChatUtil {

    /** The player's own session: session_id and head. */
    var cusResult = User()

    /** True while a new customer-service session has to be built. */
    var isNeed_build_new_custom = false

    companion object {
        private val instance = StarChatUtil()

        @JvmStatic
        fun getInstance() = instance
    }
}
