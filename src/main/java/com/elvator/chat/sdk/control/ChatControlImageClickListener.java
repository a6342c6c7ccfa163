/*
 * Click listener for a quoted image: it stores the sender flag, message, ChatControl, image list
 * and ImgListBean at construction. On each click it forwards them with the clicked view to the
 * static ChatControl.onQuoteImageClick. Unlike the per-image listener, it carries no index.
 */
package com.elvator.chat.sdk.control;

import android.view.View;

import com.elvator.chat.sdk.bean.ImgListBean;
import com.elvator.chat.sdk.entity.Message;

import java.util.List;

public final class ChatControlImageClickListener implements View.OnClickListener {
    public final boolean fromRobot;
    public final List list;
    public final ImgListBean bean;
    public final Message message;
    public final ChatControl control;

    public ChatControlImageClickListener(boolean fromRobot, Message message, ChatControl chatControl, List list, ImgListBean imgListBean) {
        this.fromRobot = fromRobot;
        this.message = message;
        this.control = chatControl;
        this.list = list;
        this.bean = imgListBean;
    }

    @Override
    public final void onClick(View view) {
        ChatControl.onQuoteImageClick(this.fromRobot, this.message, this.control, this.list, this.bean, view);
    }
}
