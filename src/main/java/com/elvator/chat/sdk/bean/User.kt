/*
 * One chat user: session id, name and head, all nullable.
 */
package com.elvator.chat.sdk.bean

class User {
    var session_id: String? = null
    var name: String? = null
    var head: String? = null
}
