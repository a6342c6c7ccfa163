package com.elvator.chat.sdk.control

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.elvator.chat.sdk.Constants
import com.elvator.chat.sdk.R
import com.elvator.chat.sdk.bean.ImgListBean
import com.elvator.chat.sdk.common.listener.MsgOnLongCallback
import com.elvator.chat.sdk.common.tools.GlideUtils
import com.elvator.chat.sdk.common.tools.JumpUtils
import com.elvator.chat.sdk.common.tools.WCommonUtil
import com.elvator.chat.sdk.entity.Message
import com.elvator.chat.sdk.vm.ChatViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.TextNode

/**
 * What the chat list's rows share: message bodies, robot rows, status, time lines, resend,
 * withdraw and the image preview.
 */
class ChatControl(private val context: Context, private val viewModel: ChatViewModel?) {

    private var msgOnLongCallback: MsgOnLongCallback? = null
    private var robotAvatar: String? = null
    private var robotNickName: String? = null
    private var contentMaxWidth = 0

    /** The row each sent message was last bound to, to draw it again after a withdraw. */
    private val sentRows = HashMap<String?, BaseViewHolder>()

    init {
        JumpUtils.context = context.applicationContext
        onConfigurationChanged()
    }

    fun setMsgOnLongCallback(callback: MsgOnLongCallback) {
        msgOnLongCallback = callback
    }

    fun setRobotAvatarAndNickName(robotAvatar: String?, robotNickName: String?) {
        this.robotAvatar = robotAvatar
        this.robotNickName = robotNickName
    }

    /** Message content takes at most 60% of the screen's width. */
    fun getContentMaxWidth() = contentMaxWidth

    fun onConfigurationChanged() {
        contentMaxWidth = (context.resources.displayMetrics.widthPixels * 0.6).toInt()
    }

    private fun bindRobotHead(holder: BaseViewHolder) {
        holder.setText(R.id.tv_nickName, robotNickName ?: context.getString(R.string.star_customerServiceRobot))
        GlideUtils.load(context.applicationContext, holder.getView(R.id.img_caver), robotAvatar, 4f, R.mipmap.star_robot_header)
    }

    /** The comment card: the robot's thanks for a comment, or the card's text. */
    fun bindCommentData(holder: BaseViewHolder, item: Message, data: List<Message>) {
        val text = if (18 == item.msg_type) item.robotContentMsgBean.text else item.msgContentBean?.text
        WCommonUtil.htmlToString(holder.getView(R.id.tv_commentContent), text ?: item.contentTxt, true)
    }

    /** The robot's question with one row per option. */
    fun bindRobotSpeech(holder: BaseViewHolder, item: Message) {
        bindRobotHead(holder)
        val robot = item.robotContentMsgBean
        WCommonUtil.htmlToString(holder.getView(R.id.tv_content), robot.text, true)
        val options = holder.getView<LinearLayout>(R.id.layout_content)
        options.removeAllViews()
        robot.items?.forEach { option ->
            options.addView(TextView(context).apply { text = option.text; setPadding(0, 8, 0, 8) })
        }
    }

    /** The robot's ask whether its answer helped. */
    fun bindRobotSpeechNodeLike(holder: BaseViewHolder, item: Message) {
        WCommonUtil.htmlToString(holder.getView(R.id.tv_content), item.robotContentMsgBean.text, true)
    }

    /** The time above a row that was sent over 5 minutes after the row before it. */
    fun addPromptTimeView(holder: BaseViewHolder, data: List<Message>, position: Int) {
        val msg = data.getOrNull(position)
        val before = data.getOrNull(position - 1)
        val show = msg != null && (before == null || msg.sendTime - before.sendTime > 5 * 60)
        holder.setGone(R.id.tv_time, !show)
        if (show) {
            val time = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(msg!!.sendTime * 1000))
            holder.setText(R.id.tv_time, time)
        }
    }

    /** The status icon of a sent row: resend when failed or not sent, sending while loading. */
    fun setMessageStatus(holder: BaseViewHolder, msg: Message) {
        val status = holder.getViewOrNull<ImageView>(R.id.img_status) ?: return
        sentRows[msg.message_id] = holder
        when (msg.msg_status) {
            Constants.SEND_MESSAGE_FAILED, Constants.SEND_MESSAGE_TO_BE_SENT -> status.setImageResource(R.mipmap.star_ic_resend)
            Constants.SEND_MESSAGE_LOADING -> status.setImageResource(R.mipmap.star_ic_sending)
        }
        status.visibility = if (msg.msg_status == Constants.SEND_MESSAGE_SUCCESS) View.GONE else View.VISIBLE
    }

    fun resendMsg(holder: BaseViewHolder, msg: Message, type: Int) {
        viewModel?.sendMsg(msg) { sent ->
            msg.msg_status = if (sent) Constants.SEND_MESSAGE_SUCCESS else Constants.SEND_MESSAGE_FAILED
            setMessageStatus(holder, msg)
        }
    }

    /** Withdraws [msg]; its row then becomes the withdrawn notice (msg_type 16). */
    fun msgWithdraw(msg: Message) {
        viewModel?.withdrawMsg(msg) { withdrawn ->
            if (withdrawn) {
                msg.msg_type = 16
                val row = sentRows[msg.message_id]?.itemView?.parent as? RecyclerView
                val adapter = row?.adapter as? BaseQuickAdapter<*, *>
                val index = adapter?.data?.indexOf(msg) ?: -1
                if (index >= 0) adapter!!.notifyItemChanged(index + adapter.headerLayoutCount)
            }
        }
    }

    /** A system notice: content with {subject} and {object} replaced by the two names. */
    fun buildContent(subject: String?, `object`: String?, msg: Message): String =
        msg.contentTxt.replace("{subject}", subject ?: "").replace("{object}", `object` ?: "")

    /** Sets how a quote shows [msg]: the image or video label, else its text. */
    fun formattingContent(msg: Message): Message {
        msg.replyFormatContent = when {
            msg.content.contains("<video") -> context.getString(R.string.star_label_video)
            msg.imgListBean.isNotEmpty() -> context.getString(R.string.star_label_img)
            else -> msg.contentTxt
        }
        return msg
    }

    /** Card messages (msg_type 7 and 13): the card's title and text. */
    fun bindingServiceData(holder: BaseViewHolder, msg: Message, is_send: Boolean) {
        if (7 != msg.msg_type && 13 != msg.msg_type) return
        val card = msg.msgContentBean ?: return
        holder.setVisible(R.id.tv_content, true)
        val text = listOfNotNull(card.title, card.text).joinToString("<br>")
        WCommonUtil.htmlToString(holder.getView(R.id.tv_content), text, !is_send)
    }

    /**
     * The content's text runs and media in its order, in [width]. A tap on a medium opens the
     * preview; a long press on the content asks for the withdraw pop (own messages) or the look
     * pop (replies). A quote ([is_reply]) shows its first medium only.
     */
    fun analysisRichText(
        list: List<Message>,
        msg: Message,
        layout: LinearLayout,
        is_send: Boolean,
        is_reply: Boolean = false,
        width: Float = getContentMaxWidth().toFloat(),
        radius: Float = 4f,
        from: Int = 0,
    ) {
        layout.removeAllViews()
        layout.visibility = View.VISIBLE
        // the text before each medium, then the text after the last
        val runs = arrayListOf(StringBuilder())
        Jsoup.parse(msg.content).body().traverse { node, _ ->
            when {
                node is TextNode -> runs.last().append(node.text())
                node is Element && node.`is`(Message.MEDIA) -> runs.add(StringBuilder())
                node is Element && (node.isBlock || node.nameIs("br")) -> runs.last().append(' ')
            }
        }
        val images = list.flatMap { it.imgListBean }
        val own = msg.imgListBean.let { if (is_reply) it.take(1) else it }
        for ((i, run) in runs.withIndex()) {
            val text = run.trim().replace(Regex("\\s+"), " ")
            if (!is_reply && text.isNotEmpty()) {
                layout.addView(TextView(context).apply { maxWidth = width.toInt(); this.text = text })
            }
            val bean = own.getOrNull(i) ?: continue
            val image = ImageView(context)
            image.adjustViewBounds = true
            image.maxWidth = width.toInt()
            image.maxHeight = width.toInt()
            image.setOnClickListener(
                if (is_reply) ChatControlImageClickListener(from == 1, msg, this, list, bean)
                else ChatControlClickListener(from == 1, msg, this, list, bean, images.indexOfFirst { it.imgPath == bean.imgPath && it.msgId == bean.msgId })
            )
            layout.addView(image, LinearLayout.LayoutParams(width.toInt(), LinearLayout.LayoutParams.WRAP_CONTENT))
            GlideUtils.imgLoad(image, bean.imgPath, radius, R.drawable.star_shape_white_5dp, R.drawable.star_shape_white_5dp)
        }
        val type = if (is_send) 0 else if (msg.reply_msg != null) 1 else -1
        if (!is_reply && type >= 0) {
            layout.setOnLongClickListener { msgOnLongCallback?.back(type, it, msg); true }
        }
    }

    /** The media of [list] shown large, one a page, opening at [index]; a tap closes it. */
    fun preViewImg(list: List<Message>, index: Int, imgPath: String?, msgId: String?, view: View?, type: Int) {
        val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val images = list.flatMap { it.imgListBean }
        val pager = RecyclerView(context)
        pager.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        PagerSnapHelper().attachToRecyclerView(pager)
        pager.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = images.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val image = ImageView(context)
                image.layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, MATCH_PARENT)
                image.setOnClickListener { dialog.dismiss() }
                return object : RecyclerView.ViewHolder(image) {}
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
                GlideUtils.imgLoad(holder.itemView as ImageView, images[position].imgPath)
        }
        pager.scrollToPosition(index)
        dialog.setContentView(pager)
        dialog.show()
    }

    companion object {
        /** The tap on an image of a message: the preview of that image among the list's. */
        @JvmStatic
        fun onImageClick(fromRobot: Boolean, message: Message, control: ChatControl, list: List<Message>, bean: ImgListBean, index: Int, view: View) {
            control.preViewImg(list, index, bean.imgPath, bean.msgId, view, if (fromRobot) 1 else 0)
        }

        /** The tap on a quote's image: the preview of that image. */
        @JvmStatic
        fun onQuoteImageClick(fromRobot: Boolean, message: Message, control: ChatControl, list: List<Message>, bean: ImgListBean, view: View) {
            control.preViewImg(list, 0, bean.imgPath, bean.msgId, view, if (fromRobot) 1 else 0)
        }
    }
}
