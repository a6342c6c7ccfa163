/*
 * Wraps the list of session users; items stays null when absent.
 */
package com.elvator.chat.sdk.bean

class SessionInfoResult {
    var items: List<User>? = null
}
