package com.elvator.chat.sdk.pop

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import com.elvator.chat.sdk.common.listener.MsgOperationCallback
import com.elvator.chat.sdk.entity.Message

/**
 * A message's pop: shown above its anchor, or below when there is no room above; its actions
 * call the listener back with their type and the message.
 */
open class MsgPop(view: View) : PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) {

    private var listener: MsgOperationCallback? = null
    private var msg: Message? = null

    init {
        isOutsideTouchable = true
        setBackgroundDrawable(ColorDrawable(0))
    }

    fun setOnPopClickListener(listener: MsgOperationCallback) {
        this.listener = listener
    }

    protected fun callBack(type: Int) {
        msg?.let { listener?.back(type, it) }
    }

    /** Whether the pop at [anchor] goes above it. */
    protected open fun place(above: Boolean) {}

    fun showPopWindow(anchor: View, msg: Message) {
        this.msg = msg
        val location = IntArray(2)
        anchor.getLocationOnScreen(location)
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val above = location[1] > contentView.measuredHeight
        place(above)
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val yOff = if (above) -(anchor.height + contentView.measuredHeight) else 0
        showAsDropDown(anchor, (anchor.width - contentView.measuredWidth) / 2, yOff)
    }
}
