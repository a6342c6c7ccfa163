/*
 * Binds a chat message list to RecyclerView rows through the BRVAH multi-item adapter.
 * getDefItemViewType maps each Message to one of seven view types, and convert hands each type to
 * a binder here or in ChatControl. Sender names and avatars not yet known are fetched through the
 * view model and cached in userMap. Most of these answers are written into a row only if the
 * holder still shows the same message or sender. Long presses open look or withdraw pop-ups, whose
 * clicks come back through popClick, and initAdapter must run so that ChatControl's long presses
 * reach this class.
 */
package com.elvator.chat.sdk.adapter.chat

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.elvator.chat.sdk.Constants
import com.elvator.chat.sdk.R
import com.elvator.chat.sdk.StarChatUtil
import com.elvator.chat.sdk.bean.MsgWebInfoBean
import com.elvator.chat.sdk.bean.RobotContentMsgBean
import com.elvator.chat.sdk.bean.SessionInfoResult
import com.elvator.chat.sdk.bean.User
import com.elvator.chat.sdk.common.listener.MsgOnLongCallback
import com.elvator.chat.sdk.common.listener.MsgOperationCallback
import com.elvator.chat.sdk.common.listener.PublicCallback
import com.elvator.chat.sdk.common.tools.GlideUtils
import com.elvator.chat.sdk.common.tools.JumpUtils
import com.elvator.chat.sdk.common.tools.MConstant
import com.elvator.chat.sdk.common.tools.WCommonUtil
import com.elvator.chat.sdk.common.tools.toast
import com.elvator.chat.sdk.control.ChatControl
import com.elvator.chat.sdk.database.IMDataBase
import com.elvator.chat.sdk.dialog.MsgDetailsDialog
import com.elvator.chat.sdk.entity.Message
import com.elvator.chat.sdk.pop.MsgLookPop
import com.elvator.chat.sdk.pop.MsgWithdrawPop
import com.elvator.chat.sdk.utils.Util
import com.elvator.chat.sdk.vm.ChatViewModel
import java.util.LinkedList

/**
 * Adapter over a list of Message. activity hosts the detail dialog, listener receives edit (1) and
 * reply (3) requests, and viewModel serves user and link lookups; with a null viewModel those
 * lookups are skipped.
 */
class NewChatAdapter(
    private val activity: Activity,
    var listener: PublicCallback? = null,
    val viewModel: ChatViewModel? = null
) : BaseMultiItemQuickAdapter<Message, BaseViewHolder>() {

    /**
     * Registers a layout for each view type; these numbers must match those returned by
     * getDefItemViewType and dispatched in convert. Type 3 has no layout and is never returned.
     */
    init {
        addItemType(1, R.layout.star_layout_msg_service_left)
        addItemType(0, R.layout.star_layout_msg_service_right)
        addItemType(2, R.layout.star_system_message_layout)
        addItemType(4, R.layout.star_layout_msg_robot)
        addItemType(5, R.layout.star_it_msg_comment)
        addItemType(6, R.layout.star_layout_msg_robot_speech)
        addItemType(7, R.layout.star_msg_speech_like)
    }

    /**
     * Both pop-ups are created on first use and then reused; closePop dismisses both.
     */
    private var popLook: MsgLookPop? = null
    private var popWithdraw: MsgWithdrawPop? = null

    /**
     * Built lazily on first use from the adapter's context and the view model. It renders most
     * non-basic content and reports long presses to msgOnLongListener once initAdapter has run.
     */
    private val chatControl: ChatControl by lazy {
        ChatControl(context, viewModel)
    }

    /**
     * Set by setRobotAvatarAndNickName and read in bindRobotData; it is passed to GlideUtils
     * together with the robot header mipmap as the fallback argument.
     */
    private var robotAvatar: String? = null

    private var robotNickName: String? = null

    /**
     * Cache of other users keyed by session id and filled from getSessionsInfo answers; an entry
     * with an empty session_id counts as missing.
     */
    private val userMap = HashMap<String, User>()

    /**
     * Holders waiting for one sender's lookup. A non-null list means a request is in flight, so
     * later rows of the same sender join it instead of requesting again; the callback sets it back
     * to null.
     */
    private val sessionsInfoMap by lazy {
        HashMap<String, LinkedList<BaseViewHolder>?>()
    }

    /**
     * Detail dialog for a quoted message, built once on first use with the activity.
     */
    private val popLookDetails: MsgDetailsDialog by lazy {
        MsgDetailsDialog(activity, chatControl).builder()
    }

    /**
     * Highest seq among end-of-session system messages bound so far. createMsgWithdrawPop refuses
     * messages with a lower seq. The value only grows, and only as such rows are bound.
     */
    private var sessionEndSeq: Long? = null

    /**
     * Routes ChatControl's long-press events to msgOnLongListener; call it once after
     * construction, before rows built by ChatControl are long-pressed.
     */
    fun initAdapter() {
        chatControl.setMsgOnLongCallback(msgOnLongListener)
    }

    fun setRobotAvatarAndNickName(robotAvatar: String?, robotNickName: String?) {
        this.robotAvatar = robotAvatar
        // A null nickname falls back to the default robot string here, while chatControl receives
        // the raw value.
        this.robotNickName =
            robotNickName ?: context.getString(R.string.star_customerServiceRobot)
        chatControl.setRobotAvatarAndNickName(robotAvatar, robotNickName)
        // Rebinds the existing rows so the new name and avatar show; it is skipped when the list
        // is empty.
        if (data.size > 0) notifyDataSetChanged()
    }

    /**
     * Full bind for a row. tv_seq is hidden first for every type, then the type binder runs, then
     * ChatControl adds the time prompt using the whole list and the row's position.
     */
    override fun convert(holder: BaseViewHolder, item: Message) {
        holder.setGone(R.id.tv_seq, true)
        when (holder.itemViewType) {
            2 -> bindSysMsg(holder, item)
            1 -> bindReceiveMsg(holder, item)
            0 -> bindSendMsg(holder, item)
            4 -> bindRobotData(holder, item)
            5 -> chatControl.bindCommentData(holder, item, data)
            6 -> chatControl.bindRobotSpeech(holder, item)
            7 -> chatControl.bindRobotSpeechNodeLike(holder, item)
        }
        chatControl.addPromptTimeView(holder, data, holder.absoluteAdapterPosition)
    }


    /**
     * Chooses the view type, with the checks applied in order. Example: a msg_type 18 message from
     * another session with contentMsgType "node" gets 6; with no contentMsgType or an unknown one
     * it gets 2. msg_type 7 or 13 without the evaluate or player_comment marker falls through to
     * the general chain below.
     */
    override fun getDefItemViewType(position: Int): Int {
        val item = getItem(position)
        // The current user's session id decides between left (1) and right (0) rows.
        val sId = StarChatUtil.getInstance().cusResult.session_id
        val item_type = item.item_type
        val sender = item.sender
        // Robot messages are msg_type 18 not sent by the current user.
        if (18 == item.msg_type && sender != sId) {
            //判断是否是小器人的文本 卡片 或下拉选项
            item.contentMsgType?.let {
                when (it) {
                    "comment_success" -> return 5
                    "finished", "msg_text" -> return 4
                    "node", "guess" -> return 6
                    "like" -> return 7
                    "player_finished", "player_timeout_finished" -> {
                        return 2
                    }
                }
            }
            // Any other or missing contentMsgType shows as a system row.
            return 2
        } else if (16 == item.msg_type) {
            return 2
        } else if (7 == item.msg_type) {
            val msgContentBean = item.msgContentBean
            if ("evaluate" == msgContentBean?.type) {
                return 5
            }
        } else if (13 == item.msg_type) {
            val msgContentBean = item.msgContentBean
            if ("player_comment" == msgContentBean?.msg_type) {
                return 5
            }
        }
        // Example: item_type 0 and a sender equal to the own session id give 0. The same with
        // another non-empty sender gives 1. An empty sender with item_type 0 reaches the last
        // branch and gives 2.
        return if (item_type == 4 || 3 == item.contentType) {
            4
        } else if (sId == sender && item_type != 2 && !TextUtils.isEmpty(sender)) {
            0
        } else if (sId != sender && item_type != 2 && !TextUtils.isEmpty(sender)) {
            1
        } else if (item_type == 2 && 13 == item.msg_type) {
            // With item_type 2 and msg_type 13, a "player_work_order" content type is drawn as a
            // sent row (0) and any other as a system row.
            val msg_type = item.msgContentBean?.msg_type ?: ""
            if ("player_work_order" == msg_type || "player_comment" == msg_type) {
                0
            } else {
                2
            }
        } else {
            2
        }
    }

    /**
     * Partial refresh. When payloads are present, the first one must be a Message, because it is
     * cast directly. Only its send status and the time prompt are redrawn, without rebinding the
     * content.
     */
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.size == 0) {
            super.onBindViewHolder(holder, position, payloads)
            return
        }
        val message = payloads[0] as Message
        chatControl.setMessageStatus(holder, message)
        chatControl.addPromptTimeView(holder, data, position)
    }

    //机器人回复
    private fun bindRobotData(holder: BaseViewHolder, item: Message) {
        // Robot rows: the views are reset first because holders are reused, then one of three
        // paths fills them.
        val content = item.content
        val contentView = holder.getView<TextView>(R.id.tv_content)
        holder.setText(R.id.tv_nickName, robotNickName ?: context.getString(R.string.star_customerServiceRobot))
        GlideUtils.load(
            context.applicationContext,
            holder.getView(R.id.img_caver),
            robotAvatar,
            4f,
            R.mipmap.star_robot_header
        )

        // Clears rich content left by the previous message shown in this recycled holder;
        // tv_content stays hidden unless a text path shows it.
        holder.getView<LinearLayout>(R.id.layout_content).removeAllViews()
        contentView.visibility = View.GONE
        val robotContentMsgBean: RobotContentMsgBean = item.robotContentMsgBean
        if (18 == item.msg_type) {//普通文本
            contentView.maxWidth = chatControl.getContentMaxWidth()
            contentView.minWidth = 0
            contentView.visibility = View.VISIBLE
            // Trailing newlines are stripped so the bubble has no empty tail; for example "Hi\n\n"
            // becomes "Hi".
            val replace = robotContentMsgBean.text?.replace("(\\n)+$".toRegex(), "")
            WCommonUtil.htmlToString(contentView, replace, false)
        } else if (!content.contains("<img")) {
            contentView.maxWidth = chatControl.getContentMaxWidth()
            contentView.minWidth = 0
            contentView.visibility = View.VISIBLE
            WCommonUtil.htmlToString(contentView, content, true)
        } else {
            chatControl.analysisRichText(
                data,
                item,
                holder.getView(R.id.layout_content),
                is_send = false,
                is_reply = false,
                width = chatControl.getContentMaxWidth().toFloat(),
                0f,
                1
            )
        }
    }

    /**
     * Received rows: fills the name and avatar from userMap or a lookup, then the content, then a
     * long press that opens the look pop-up for replies.
     */
    private fun bindReceiveMsg(holder: BaseViewHolder, item: Message) {
        //用户头像和昵称
        val sender = item.sender
        val mapUser = userMap[sender]
        // An unknown user is fetched once per sender, and this holder is queued so the answer can
        // fill it.
        if (TextUtils.isEmpty(mapUser?.session_id)) {
            val holderList = sessionsInfoMap[sender] ?: LinkedList()
            //防止多次重绘
            if (sessionsInfoMap[sender] == null) {
                viewModel?.getSessionsInfo(arrayListOf(sender)) { t ->
                    (t as SessionInfoResult).items?.find {
                        it?.session_id == sender
                    }?.let { user ->
                        userMap.put(sender, user)
                        holderList.forEach { holder ->
                            // A holder recycled meanwhile for another sender's row is skipped.
                            if (getItemOrNull(holder.absoluteAdapterPosition)?.sender != sender) return@forEach
                            holder.setText(R.id.tv_nickName, user.name)
                            GlideUtils.load(
                                context.applicationContext,
                                holder.getView(R.id.img_caver),
                                user.head,
                                4f,
                                R.mipmap.star_default_head
                            )
                        }
                        // Resetting to null ends the pending state; rows bound later find the user
                        // in userMap.
                        holderList.clear()
                        sessionsInfoMap[sender] = null
                    }
                }
            }
            // Every bind of an unknown sender queues its holder, whether or not this bind started
            // the request.
            holderList.add(holder)
            sessionsInfoMap[sender] = holderList
        } else {
            holder.setText(R.id.tv_nickName, mapUser?.name)
            GlideUtils.load(
                context.applicationContext,
                holder.getView(R.id.img_caver),
                mapUser?.head,
                4f,
                R.mipmap.star_default_head
            )
        }
        // Received bubbles use the white rounded background.
        holder.setBackgroundResource(R.id.tv_content, R.drawable.star_shape_white_5dp)
        buildMessageItem(holder, item)
        // A long press on the content passes whether the message quotes another; only quoting
        // messages open a pop-up.
        holder.getView<View>(R.id.layout_root_content).setOnLongClickListener {
            //弹出框触发
            createLookPop(it, item, item.reply_msg != null)
            true
        }
    }

    /**
     * Opens the look pop-up only when is_reply is true; otherwise nothing happens. The pop-up is
     * built once and reused.
     */
    private fun createLookPop(anchor: View, item: Message, is_reply: Boolean = false) {
        if (is_reply) {//回复消息
            if (popLook == null) {
                popLook = MsgLookPop(context)
                popLook?.setOnPopClickListener(popClick)
            }
            // Hides the keyboard, then shows the pop-up 100 ms later on the current thread's
            // looper; on a thread without a looper nothing is shown.
            Util.hideKeyboard(anchor)
            Looper.myLooper()?.let {
                Handler(it).postDelayed(
                    {
                        popLook?.showPopWindow(anchor, item)
                    },
                    100
                )
            }
        }
    }

    /** --------------------------------------- 发送消息 ----------------------------------------*/
    private fun bindSendMsg(holder: BaseViewHolder, item: Message) {
        // Sent rows use the current user's own avatar.
        GlideUtils.imgLoad(
            holder.getView(R.id.img_caver),
            StarChatUtil.getInstance().cusResult.head
        )
        // Comment text is hidden for sent rows.
        holder.setGone(R.id.tv_commentContent, true)
        buildMessageItem(holder, item, is_send = true)
        chatControl.setMessageStatus(holder, item)
        // Tapping the status icon retries only a failed or queued message. The status is set to
        // loading and drawn first, and resendMsg is called after that.
        holder.getView<ImageView>(R.id.img_status).setOnClickListener {
            if (item.msg_status == Constants.SEND_MESSAGE_FAILED
                || item.msg_status == Constants.SEND_MESSAGE_TO_BE_SENT) {
                item.msg_status = Constants.SEND_MESSAGE_LOADING
                chatControl.setMessageStatus(holder, item)
                chatControl.resendMsg(holder, item, 1)
            }
        }
        // A long press anywhere on the row offers withdraw, anchored to the message bubble.
        holder.itemView.setOnLongClickListener {
            createMsgWithdrawPop(holder.getView(R.id.layout_msg_content), item)
            true
        }
    }

    /** --------------------------------------- 系统消息 ----------------------------------------*/
    private fun bindSysMsg(holder: BaseViewHolder, item: Message) {
        // System rows, where the first matching case picks the text. The order is edits (16),
        // robot commands (18), messages where the current user is subject or object, then service
        // events and the general two-party case.
        val sys_subject_session_id = item.sys_subject_session_id
        val sys_object_session_id = item.sys_object_session_id
        val yourself = context.getString(R.string.star_you)
        holder.setGone(R.id.tv_editor, true)
        when {
            16 == item.msg_type -> {//编辑消息
                toEdit(holder, item)
            }
            //一些系统的指令数据
            18 == item.msg_type -> {
                item.contentMsgType?.let {
                    when (it) {
                        //超时结束会话
                        "player_finished", "player_timeout_finished" -> {
                            //保存会话结束的最大seq
                            if (sessionEndSeq != null) {
                                // Keeps the maximum: with sessionEndSeq 40, an end message with
                                // seq 35 leaves 40, and one with seq 52 sets 52.
                                if (sessionEndSeq!! < item.seq) sessionEndSeq = item.seq
                            }else {
                                sessionEndSeq = item.seq
                            }
                            holder.setText(
                                R.id.txt_system,
                                context.getString(R.string.star_endOfSession)
                            )
                        }
                        "msg_text" -> holder.setText(
                            R.id.txt_system,
                            item.robotContentMsgBean.text
                        )
                        else -> holder.setText(R.id.txt_system, item.contentTxt)
                    }
                } ?: holder.setText(R.id.txt_system, item.contentTxt)
            }
            (StarChatUtil.getInstance().cusResult.session_id == sys_subject_session_id) -> {
                // The current user is the subject, so "you" goes first to buildContent and the
                // other party's name second. That name comes from the local database or, if it is
                // absent there, from a lookup.
                if (!TextUtils.isEmpty(sys_object_session_id)) {
                    val objectUser = IMDataBase.getInstance(context).queryByUserId(sys_object_session_id)
                    if (TextUtils.isEmpty(objectUser.session_id)) {
                        val sess = arrayListOf(sys_object_session_id)
                        viewModel?.getSessionsInfo(sess) {
                            // The holder may by now show another message, so the answer is dropped
                            // unless the same item is still at its position.
                            if (getItemOrNull(holder.absoluteAdapterPosition) !== item) return@getSessionsInfo
                            val items = (it as SessionInfoResult).items
                            // Only the first returned item's name is used; an unknown user has none.
                            val contentObj = items?.firstOrNull()?.name
                            holder.setText(
                                R.id.txt_system,
                                chatControl.buildContent(yourself, contentObj, item)
                            )
                        }
                    } else {
                        val contentObj = objectUser.name
                        holder.setText(
                            R.id.txt_system,
                            chatControl.buildContent(yourself, contentObj, item)
                        )
                    }
                } else {
                    // With no object id, an empty name is used.
                    val contentObj = ""
                    holder.setText(
                        R.id.txt_system,
                        chatControl.buildContent(yourself, contentObj, item)
                    )
                }
            }
            (StarChatUtil.getInstance().cusResult.session_id == sys_object_session_id) -> {
                // Mirror case: the current user is the object, so "you" is the second argument.
                if (!TextUtils.isEmpty(sys_subject_session_id)) {
                    val subjectUser = IMDataBase.getInstance(context).queryByUserId(sys_subject_session_id)
                    if (TextUtils.isEmpty(subjectUser.session_id)) {
                        val sess = arrayListOf(sys_subject_session_id)
                        viewModel?.getSessionsInfo(sess) {
                            if (getItemOrNull(holder.absoluteAdapterPosition) !== item) return@getSessionsInfo
                            val items = (it as SessionInfoResult).items
                            val contentObj = items?.firstOrNull()?.name
                            holder.setText(
                                R.id.txt_system,
                                chatControl.buildContent(contentObj, yourself, item)
                            )
                        }
                    } else {
                        val contentObj = subjectUser.name
                        holder.setText(
                            R.id.txt_system,
                            chatControl.buildContent(contentObj, yourself, item)
                        )
                    }
                } else {
                    val contentObj = ""
                    holder.setText(
                        R.id.txt_system,
                        chatControl.buildContent(contentObj, yourself, item)
                    )
                }
            }
            else -> {
                // Service events set a fixed text and return before the general case; transfer and
                // assign use the same string with the receiver's name.
                when (item.msgContentBean?.msg_type) {//客服服务系统消息
                    "player_transfer" -> {
                        holder.setText(
                            R.id.txt_system,
                            context.getString(
                                R.string.star_xWillBeAtYourService, item.msgContentBean?.receiver_name))
                        return
                    }
                    "player_finished" -> {
                        //保存会话结束的最大seq
                        if (sessionEndSeq != null) {
                            // Same maximum rule as for robot end messages.
                            if (sessionEndSeq!! < item.seq) sessionEndSeq = item.seq
                        }else {
                            sessionEndSeq = item.seq
                        }
                        holder.setText(R.id.txt_system, context.getString(R.string.star_endOfSession))
                        return
                    }
                    "player_assign" -> {
                        holder.setText(
                            R.id.txt_system,
                            context.getString(
                                R.string.star_xWillBeAtYourService, item.msgContentBean?.receiver_name
                            )
                        )
                        return
                    }
                    "player_create" -> {
                        holder.setText(
                            R.id.txt_system,
                            context.getString(R.string.star_youAreCurrentlyInAQueuePleaseWaitAMoment)
                        )
                        return
                    }
                }

                // Messages with no parties, and msg_type 1003 or 13, show their own text.
                if (TextUtils.isEmpty(sys_object_session_id) && TextUtils.isEmpty(sys_subject_session_id)) {
                    holder.setText(R.id.txt_system, item.contentTxt)
                } else if (1003 == item.msg_type) {
                    holder.setText(R.id.txt_system, item.contentTxt)
                } else if (13 == item.msg_type) {
                    holder.setText(R.id.txt_system, item.contentTxt)
                } else {
                    // General case: both parties are looked up locally, and ids that are non-empty
                    // but not found there are collected into one request.
                    val objectUser = IMDataBase.getInstance(context).queryByUserId(sys_object_session_id)
                    val subjectUser = IMDataBase.getInstance(context).queryByUserId(sys_subject_session_id)
                    val sess = ArrayList<String>()
                    if (TextUtils.isEmpty(objectUser.session_id)
                        && !TextUtils.isEmpty(sys_object_session_id)) {
                        sess.add(sys_object_session_id)
                    }
                    if (TextUtils.isEmpty(subjectUser.session_id)
                        && !TextUtils.isEmpty(sys_subject_session_id)) {
                        sess.add(sys_subject_session_id)
                    }
                    if (sess.size > 0) {
                        var objectContent: String? = objectUser.name
                        var subjectContent: String? = subjectUser.name
                        // A name known on the device is kept; the response, matched by session
                        // id, fills in the others.
                        viewModel?.getSessionsInfo(sess) {
                            if (getItemOrNull(holder.absoluteAdapterPosition) !== item) return@getSessionsInfo
                            val items = (it as SessionInfoResult).items
                            items?.let {
                                for (i in items.indices) {
                                    // Example: sess holds only the object id, so an answer item
                                    // with that id sets objectContent while subjectContent keeps
                                    // the database name.
                                    if (items[i].session_id == sys_subject_session_id) {
                                        subjectContent = items[i].name
                                    } else if (items[i].session_id == sys_object_session_id) {
                                        objectContent = items[i].name
                                    }
                                }
                            }
                            val content = chatControl.buildContent(subjectContent, objectContent, item)
                            holder.setText(R.id.txt_system, content)
                        }
                    } else {
                        var subjectContent: String? = null
                        var contentObj: String? = null
                        // When nothing needs fetching, both names come from the database.
                        if (!TextUtils.isEmpty(objectUser.session_id)) {
                            contentObj = objectUser.name
                        }
                        if (!TextUtils.isEmpty(subjectUser.session_id)) {
                            subjectContent = subjectUser.name
                        }
                        val content = chatControl.buildContent(subjectContent, contentObj, item)
                        holder.setText(R.id.txt_system, content)
                    }
                }
            }
        }
    }

    /**
     * Long-press events forwarded by ChatControl. Type 1 opens the look pop-up as for a reply,
     * type 0 opens the withdraw pop-up, and other types are ignored.
     */
    private val msgOnLongListener = object : MsgOnLongCallback {
        override fun back(type: Int, anchor: View, msg: Message) {
            when (type) {
                1 -> createLookPop(anchor, msg, true)
                0 -> createMsgWithdrawPop(anchor, msg)
            }
        }
    }

    /**
     * Shows the withdraw pop-up only when every check passes; any failing check returns without a
     * pop-up.
     */
    private fun createMsgWithdrawPop(anchor: View, msg: Message) {
        // Robot messages (msg_type 18) are never offered for withdraw.
        if (18 == msg.msg_type) return
        // When isNeed_build_new_custom is set, no withdraw pop-up is shown at all.
        if (!StarChatUtil.getInstance().isNeed_build_new_custom) {
            // Messages older, by seq, than the latest bound session end are excluded; for example,
            // with sessionEndSeq 52 a message with seq 50 returns here.
            if (sessionEndSeq != null && sessionEndSeq!! > msg.seq) return
            if (2 == msg.itemType) {
                val typeTxt = msg.msgContentBean?.msg_type
                if ("player_work_order".equals(typeTxt) ||
                    "player_comment".equals(typeTxt)) return
            }
            // The age is the current UTC value divided by 1000, minus sendTime. For example,
            // sendTime 1000 with a current value of 1,170,000 gives 170, within the 180 limit,
            // while 1,190,000 gives 190 and no pop-up.
            val timeShort = MConstant.getCurrentUtcTime()/1000 - msg.sendTime
            val status = msg.msg_status
            // Messages that are still sending or have failed cannot be withdrawn.
            if (Constants.SEND_MESSAGE_FAILED != status &&
                Constants.SEND_MESSAGE_LOADING != status && timeShort <= 3 * 60) { //3分钟
                if (popWithdraw == null) {
                    popWithdraw = MsgWithdrawPop(context).apply {
                        setOnPopClickListener(popClick)
                    }
                }
                Util.hideKeyboard(anchor)
                Looper.myLooper()?.let {
                    Handler(it).postDelayed(
                        {
                            popWithdraw?.showPopWindow(anchor, msg)
                        },
                        100
                    )
                }
            }
        }
    }

    /**
     * True while the gap from time to now is at most 360, using the same division by 1000 as the
     * withdraw check.
     */
    private fun isEditMsg(time: Long): Boolean {
        return MConstant.getCurrentUtcTime()/1000 - time <= 6 * 60 //6分钟
    }


    //编辑消息
    private fun toEdit(holder: BaseViewHolder, item: Message) {
        // Edit notices: the text names who withdrew the message, using "you" for the current user.
        val isMsg = item.sender == StarChatUtil.getInstance().cusResult.session_id
        val yourself = context.getString(R.string.star_you)
        if (isMsg) {
            holder.setText(
                R.id.txt_system,
                context.getString(R.string.star_XtoWithdrawAMessage, yourself)
            )
        } else {
            // Other users come from userMap. When the user is missing, a text with an empty name
            // is shown at once and replaced when the lookup answers.
            val user = userMap[item.sender]
            if (TextUtils.isEmpty(user?.session_id)) {
                holder.setText(R.id.txt_system, context.getString(R.string.star_XtoWithdrawAMessage, ""))
                viewModel?.getSessionsInfo(arrayListOf(item.sender)) {
                    (it as SessionInfoResult).items?.find {
                        it.session_id == item.sender
                    }?.let {user ->
                        userMap.put(item.sender, user)
                        // The user is cached even if the row has moved on, but the text is written
                        // only when the holder still shows this item.
                        if (getItemOrNull(holder.absoluteAdapterPosition) !== item) return@let
                        holder.setText(
                            R.id.txt_system,
                            context.getString(R.string.star_XtoWithdrawAMessage, user.name)
                        )
                    }
                }
            } else {
                holder.setText(
                    R.id.txt_system,
                    context.getString(R.string.star_XtoWithdrawAMessage, user?.name ?: "")
                )
            }
        }
        //用户消息编辑
        if (isMsg && 1 == item.contentType && isEditMsg(item.sendTime)) {
            // Offered only for the user's own text messages (contentType 1) while still inside the
            // edit window.
            holder.setVisible(R.id.tv_editor, true)
            holder.getView<TextView>(R.id.tv_editor).setOnClickListener {
                // The window is checked again on click because it may have closed since binding.
                // If it has, the button hides and a toast appears; otherwise listener receives
                // type 1 with the item.
                if (!isEditMsg(item.sendTime)) {
                    holder.setGone(R.id.tv_editor, true)
                    toast(context.getString(R.string.star_beenMoreThreeMinutes), context)
                } else {
                    listener?.back(1, item)
                }
            }
        }
    }

    /**
     * Shared content binder for left and right rows. It clears recycled views, draws text or image
     * content for ordinary message types, then adds cards and the quoted message.
     */
    private fun buildMessageItem(
        holder: BaseViewHolder,
        item: Message,
        is_send: Boolean = false
    ) {
        val layoutContent = holder.getView<LinearLayout>(R.id.layout_content)
        // Removes views added for the previous message shown in this holder.
        layoutContent.removeAllViews()
        if (is_send) {
            holder.setGone(R.id.img_triangle, true)
        } else {
            holder.setVisible(R.id.img_triangle,true)
        }
        holder.getView<TextView>(R.id.tv_content).maxWidth = chatControl.getContentMaxWidth()
        holder.setGone(R.id.tv_content, true)
        // msg_type 13 and 7 skip text and image drawing here and are left to bindingServiceData.
        if (13 != item.msg_type && 7 != item.msg_type) {
            holder.setGone(R.id.in_msgWeb, true)
            val contentType = item.contentType
            if (1 == contentType) {
                holder.setVisible(R.id.img_triangle,true)
                holder.setVisible(R.id.tv_content, true)
                // For msg_type 18 the text comes from speechItem rather than content.
                val text = if (18 == item.msg_type) {
                    item.speechItem?.text
                } else {
                    item.content
                }
                WCommonUtil.htmlToString(holder.getView<TextView>(R.id.tv_content), text, true)
                // A link preview is attempted for text messages, but bindWebInfo acts only on
                // received ones.
                bindWebInfo(holder, item, text, is_send)
            } else if (2 == contentType) {
                //图片消息处理
                chatControl.analysisRichText(
                    data,
                    item,
                    layoutContent,
                    item.sender == StarChatUtil.getInstance().cusResult.session_id
                )
            }
        }
        //卡片类型消息
        chatControl.bindingServiceData(holder, item, is_send)
        // Runs for every row this binder handles, so the quote area is reset even when there is no
        // quote.
        bindReplyItem(holder, item)
    }

    //绑定web并显示
    private fun bindWebInfo(holder: BaseViewHolder, item: Message, text: String?, is_send: Boolean = false) {
        // Sent messages never show a link preview.
        if (!is_send) {
            val msgWeb = holder.getView<ConstraintLayout>(R.id.in_msgWeb)
            // Max and min width are equal, so the preview card has a fixed width.
            msgWeb.maxWidth = chatControl.getContentMaxWidth()
            msgWeb.minWidth = chatControl.getContentMaxWidth()
            // A preview cached on the item is reused, so the page is fetched at most once per
            // message object once an answer is applied.
            if (item.msgWebInfoBean != null) {
                bindWebInfoData(holder, item.msgWebInfoBean)
            } else {//获取网址信息
                // No request is made when getLegalWebUrl finds no URL in the text.
                val url = WCommonUtil.getLegalWebUrl(text)
                if (url != null) {
                    viewModel?.jsoupUri(url) { title, des, icon, webUrl ->
                        if (item.content == text) {
                            val webInfo = MsgWebInfoBean()
                            webInfo.title = title
                            webInfo.des = des
                            webInfo.icon = icon
                            webInfo.webUrl = webUrl
                            item.msgWebInfoBean = webInfo
                            bindWebInfoData(holder, webInfo)
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the preview card. The description falls back to the URL, and the icon to the link
     * mipmap when it is null. Tapping the card passes the URL to JumpUtils.jump with type 0.
     */
    fun bindWebInfoData(holder: BaseViewHolder, msgWebInfoBean: MsgWebInfoBean) {
        holder.setVisible(R.id.in_msgWeb,true)
        holder.setText(R.id.tv_msg_web_title, msgWebInfoBean.title)
        holder.setText(R.id.tv_msg_web_des, msgWebInfoBean.des ?: msgWebInfoBean.webUrl)
        if (msgWebInfoBean.icon != null) {
            GlideUtils.imgLoad(
                holder.getView(R.id.img_msg_web_icon),
                msgWebInfoBean.icon,
                4f,
                R.mipmap.star_ic_link,
                R.mipmap.star_ic_link
            )
        } else {
            holder.setImageResource(R.id.img_msg_web_icon, R.mipmap.star_ic_link)
        }

        holder.getView<ConstraintLayout>(R.id.in_msgWeb).setOnClickListener {
            JumpUtils.jump(0, msgWebInfoBean.webUrl)
        }
    }


    /****************************************  回复消息  ****************************************/
    /**
     * 回复消息
     */
    private fun bindReplyItem(holder: BaseViewHolder, item: Message) {
        // The quote area starts hidden, so rows without a quote show nothing left from a recycled
        // holder.
        holder.setGone(R.id.layout_parent, true)
        if (item.reply_seq < 0) { //消息已撤回
            holder.setVisible(R.id.layout_parent, true)
            holder.setGone(R.id.tv_reply_nickName, true)
            val replyView = holder.getView<TextView>(R.id.tv_reply_content)
            replyView.maxWidth = chatControl.getContentMaxWidth()
            // Old media views are removed, and the retraction string replaces the quoted text.
            holder.getView<LinearLayout>(R.id.layout_reply_content).removeAllViews()
            // tv_reply_content_copy holds the row's own text and is left empty for image messages
            // (contentType 2).
            if (2 == item.contentType) {
                holder.setText(R.id.tv_reply_content_copy, "")
            } else {
                holder.setText(R.id.tv_reply_content_copy, item.contentTxt)
            }
            holder.getView<TextView>(R.id.tv_reply_content_copy)
                .maxWidth = chatControl.getContentMaxWidth()
            replyView.visibility = View.VISIBLE
            replyView.setText(R.string.star_quoteContentForRetraction)
            return
        }

        // A message with no quote object shows no quote area.
        val replyBean = item.reply_msg ?: return
        holder.setVisible(R.id.layout_parent,true)//回复消息
        holder.setVisible(R.id.tv_reply_nickName, true)
        val replyView = holder.getView<TextView>(R.id.tv_reply_content)
        replyView.maxWidth = chatControl.getContentMaxWidth()
        holder.getView<TextView>(R.id.tv_reply_content_copy).maxWidth = chatControl.getContentMaxWidth()
        if (2 == item.contentType) {
            holder.setText(R.id.tv_reply_content_copy, "")
        } else {
            holder.setText(R.id.tv_reply_content_copy, item.contentTxt)
        }
        val userView = holder.getView<TextView>(R.id.tv_reply_nickName)
        val user = userMap[replyBean.sender]
        // The nickname comes from userMap or a lookup, and the fetched name is written with ":"
        // appended.
        if (TextUtils.isEmpty(user?.session_id)){
            viewModel?.getSessionsInfo(arrayListOf(replyBean.sender)) {
                (it as SessionInfoResult).items?.find {
                    it.session_id == replyBean.sender
                }?.let {
                    userMap.put(replyBean.sender, it)
                    userView.setText(it.name + ":")
                }
            }
        } else {
            userView.setText(user?.name + ":")
        }

        val llContainer = holder.getView<LinearLayout>(R.id.layout_reply_content)
        llContainer.removeAllViews()
        // Non-media quotes are shown as HTML text. For contentType 2, the formatted text decides:
        // if it equals the image or video label, the media are drawn at width 200 into the
        // container; otherwise that formatted text is shown.
        if (2 != replyBean.contentType) {
            replyView.visibility = View.VISIBLE
            WCommonUtil.htmlToString(replyView, replyBean.contentTxt, true)
        } else {
            val formattingContent = chatControl.formattingContent(replyBean)
            val content = formattingContent.getReplyFormatContent()
            if (context.getString(R.string.star_label_img) != content
                && context.getString(R.string.star_label_video) != content) {
                replyView.visibility = View.VISIBLE
                WCommonUtil.htmlToString(replyView, content, true)
            } else {
                replyView.visibility = View.GONE
                chatControl.analysisRichText(
                    arrayListOf(replyBean),
                    replyBean,
                    llContainer,
                    is_send = false,
                    is_reply = true,
                    width = 200f
                )
            }
        }
    }

    @Synchronized
    fun addDataMsg(msg: Message?) {
        msg?.let {
            var position = -1
            for (index in data.indices.reversed()) {
                if (msg.message_id == data[index].message_id) {
                    position = index
                    break
                }
            }
            if (position == -1) {
                addData(msg)
            }
        }
    }

    /**
     * Dismisses both pop-ups if they were created.
     */
    fun closePop() {
        popLook?.dismiss()
        popWithdraw?.dismiss()
    }

    /**
     * Lets chatControl react to the new configuration, then redraws every row.
     */
    fun onConfigurationChanged() {
        chatControl.onConfigurationChanged()
        notifyDataSetChanged()
    }

    /**弹窗点击监听*/
    private val popClick = object : MsgOperationCallback {
        // Clicks from the pop-ups. 1 withdraws the message. 2 asks the listener to reply (type 3)
        // to the quoted message, or to the message itself when there is no quote. 3 views that
        // message.
        override fun back(type: Int, msg: Message) {
            when (type) {
                1 -> {
                    chatControl.msgWithdraw(msg)
                    popWithdraw?.dismiss()
                }
                2 -> {
                    popLook?.dismiss()
                    listener?.back(3, msg.reply_msg ?: msg)
                }
                3 -> {
                    popLook?.dismiss()
                    val replyMsg = msg.reply_msg ?: msg
                    val replyFormatContent =
                        replyMsg.replyFormatContent
                    // Image or video quotes open the media preview; anything else opens the detail
                    // dialog.
                    if ((context.getString(R.string.star_label_img) == replyFormatContent)
                        || (context.getString(R.string.star_label_video) == replyFormatContent)) {
                        // For image or video, the quoted message's media are previewed from the first.
                        val imgBean = replyMsg.imgListBean[0]
                        chatControl.preViewImg(
                            arrayListOf(replyMsg),
                            0,
                            imgBean.imgPath,
                            imgBean.msgId,
                            null,
                            0
                        )
                    } else {
                        popLookDetails.show(replyMsg)
                    }
                }
            }
        }
    }
}
