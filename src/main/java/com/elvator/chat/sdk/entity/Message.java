package com.elvator.chat.sdk.entity;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.elvator.chat.sdk.bean.ImgListBean;
import com.elvator.chat.sdk.bean.MsgContentBean;
import com.elvator.chat.sdk.bean.MsgWebInfoBean;
import com.elvator.chat.sdk.bean.RobotContentMsgBean;
import com.google.gson.Gson;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * A chat message as the chat server sends it. Robot messages (msg_type 18) and cards (msg_type 7
 * and 13) carry JSON in content; the other fields derived from content are read from it.
 */
public class Message implements MultiItemEntity {

    private static final Gson GSON = new Gson();

    /** The media of content: its images and videos. */
    public static final String MEDIA = "img[src], video[src]";

    private String message_id;
    private long seq;
    private String sender;
    private int msg_type;
    private int item_type;
    /** 1 text, 2 image or rich text, 3 robot. */
    private int contentType;
    private String content = "";
    /** In seconds. */
    private long sendTime;
    private int msg_status;
    /** The quoted message's seq; negative when it was withdrawn. */
    private long reply_seq;
    private Message reply_msg;
    private String sys_subject_session_id;
    private String sys_object_session_id;
    private transient MsgWebInfoBean msgWebInfoBean;
    private transient String replyFormatContent;
    private transient List<String> mediaSrc;

    public String getMessage_id() {
        return message_id;
    }

    public void setMessage_id(String message_id) {
        this.message_id = message_id;
    }

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    public String getSender() {
        return sender;
    }

    public int getMsg_type() {
        return msg_type;
    }

    public void setMsg_type(int msg_type) {
        this.msg_type = msg_type;
    }

    public int getItem_type() {
        return item_type;
    }

    public int getContentType() {
        return contentType;
    }

    public String getContent() {
        return content;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public int getMsg_status() {
        return msg_status;
    }

    public void setMsg_status(int msg_status) {
        this.msg_status = msg_status;
    }

    public long getReply_seq() {
        return reply_seq;
    }

    public Message getReply_msg() {
        return reply_msg;
    }

    public String getSys_subject_session_id() {
        return sys_subject_session_id;
    }

    public String getSys_object_session_id() {
        return sys_object_session_id;
    }

    public MsgWebInfoBean getMsgWebInfoBean() {
        return msgWebInfoBean;
    }

    public void setMsgWebInfoBean(MsgWebInfoBean msgWebInfoBean) {
        this.msgWebInfoBean = msgWebInfoBean;
    }

    public String getReplyFormatContent() {
        return replyFormatContent;
    }

    public void setReplyFormatContent(String replyFormatContent) {
        this.replyFormatContent = replyFormatContent;
    }

    @Override
    public int getItemType() {
        return item_type;
    }

    private <T> T json(Class<T> type) {
        try {
            return GSON.fromJson(content, type);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The robot content; empty for other messages or content that is not JSON. */
    public RobotContentMsgBean getRobotContentMsgBean() {
        RobotContentMsgBean bean = msg_type == 18 ? json(RobotContentMsgBean.class) : null;
        return bean == null ? new RobotContentMsgBean() : bean;
    }

    public String getContentMsgType() {
        return getRobotContentMsgBean().getMsg_type();
    }

    public RobotContentMsgBean getSpeechItem() {
        return getRobotContentMsgBean().getItem();
    }

    public MsgContentBean getMsgContentBean() {
        return msg_type == 7 || msg_type == 13 ? json(MsgContentBean.class) : null;
    }

    /** content as plain text, without its HTML. */
    public String getContentTxt() {
        return Jsoup.parse(content).text();
    }

    /** The media of content, in its order. */
    public List<ImgListBean> getImgListBean() {
        // content never changes, so it is parsed once; a row's bind reads every message's media
        if (mediaSrc == null) {
            mediaSrc = new ArrayList<>();
            for (Element media : Jsoup.parse(content).select(MEDIA)) {
                mediaSrc.add(media.attr("src"));
            }
        }
        List<ImgListBean> list = new ArrayList<>();
        for (String src : mediaSrc) {
            list.add(new ImgListBean(src, message_id));
        }
        return list;
    }
}
