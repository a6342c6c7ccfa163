package com.elvator.chat.sdk.common.tools

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri

object JumpUtils {

    /** The application context the chat runs in, set by ChatControl. */
    @SuppressLint("StaticFieldLeak")
    var context: Context? = null

    /** Opens [url] in the app that shows web pages; [type] 0 is a web link. */
    fun jump(type: Int, url: String?) {
        if (url.isNullOrEmpty()) return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context?.startActivity(intent)
    }
}
