package com.elvator.chat.sdk.common.tools

/**
 * The chat's settings.
 */
object MConstant {
    /** Base URL of the chat server. */
    var BASE_URL = "https://chat.example"

    /** Now, in UTC milliseconds. */
    fun getCurrentUtcTime(): Long = System.currentTimeMillis()
}
