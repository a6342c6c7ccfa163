/*
 * Shows one message whole in a dialog that a tap outside closes. builder must run before show, or
 * the lateinit dialog throws. A message without media gets its HTML, with tappable links, in
 * tv_content. A message with media gets its text runs and media laid out by
 * ChatControl.analysisRichText.
 */
package com.elvator.chat.sdk.dialog

import android.app.Activity
import android.app.Dialog
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.elvator.chat.sdk.R
import com.elvator.chat.sdk.common.tools.WCommonUtil
import com.elvator.chat.sdk.control.ChatControl
import com.elvator.chat.sdk.entity.Message

/**
 * A quoted message shown whole: its text, or its text and images.
 */
class MsgDetailsDialog(private val activity: Activity, private val chatControl: ChatControl) {

    private lateinit var dialog: Dialog

    fun builder(): MsgDetailsDialog {
        dialog = Dialog(activity, R.style.starMyDialog)
        dialog.setContentView(LayoutInflater.from(activity).inflate(R.layout.star_dialog_msg_details, null))
        dialog.setCanceledOnTouchOutside(true)
        return this
    }

    fun show(msg: Message) {
        val content = dialog.findViewById<TextView>(R.id.tv_content)!!
        val layout = dialog.findViewById<LinearLayout>(R.id.layout_content)!!
        if (msg.imgListBean.isEmpty()) {
            // Clears views left in the layout by an earlier message with media.
            layout.removeAllViews()
            WCommonUtil.htmlToString(content, msg.content, true)
        } else {
            // Empties the text view so an earlier message's text does not stay above the media.
            content.text = ""
            chatControl.analysisRichText(arrayListOf(msg), msg, layout, is_send = false)
        }
        dialog.show()
    }
}
