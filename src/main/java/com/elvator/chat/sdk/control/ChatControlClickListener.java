/*
 * Click listener that captures a message, its ChatControl, an image list, one ImgListBean and that
 * image's index when it is created. On each click it hands all of them, plus the clicked view, to
 * the static ChatControl.onImageClick. The fields are final, so a listener always reports the
 * values it was built with.
 */
package com.elvator.chat.sdk.control;

import android.view.View;

import com.elvator.chat.sdk.bean.ImgListBean;
import com.elvator.chat.sdk.entity.Message;

import java.util.List;

public final class ChatControlClickListener implements View.OnClickListener {
    public final boolean fromRobot;
    public final int index;
    public final List list;
    public final ImgListBean bean;
    public final Message message;
    public final ChatControl control;

    public ChatControlClickListener(boolean fromRobot, Message message, ChatControl chatControl, List list, ImgListBean imgListBean, int index) {
        this.fromRobot = fromRobot;
        this.message = message;
        this.control = chatControl;
        this.list = list;
        this.bean = imgListBean;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        ChatControl.onImageClick(this.fromRobot, this.message, this.control, this.list, this.bean, this.index, view);
    }
}
