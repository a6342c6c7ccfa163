package com.elvator.chat.sdk.common.tools

import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Patterns
import android.widget.TextView

object WCommonUtil {

    /** Shows [text]'s HTML on [textView]; with [isLink] its links can be tapped. */
    fun htmlToString(textView: TextView, text: String?, isLink: Boolean) {
        textView.text = Html.fromHtml(text ?: "", Html.FROM_HTML_MODE_LEGACY).trimEnd()
        if (isLink) textView.movementMethod = LinkMovementMethod.getInstance()
    }

    /** The first web URL in [text], or null. */
    fun getLegalWebUrl(text: String?): String? {
        val matcher = Patterns.WEB_URL.matcher(text ?: return null)
        return if (matcher.find()) matcher.group() else null
    }
}
