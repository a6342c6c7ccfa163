/*
 * Withdraw pop for a message: its one action reports type 1 through MsgPop.callBack, and it shows
 * the triangle that points at the anchor from the side that showPopWindow picked.
 */
package com.elvator.chat.sdk.pop

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.elvator.chat.sdk.databinding.StarPopMoreOperationBinding

/** The withdraw pop of an own message: type 1. */
class MsgWithdrawPop private constructor(private val binding: StarPopMoreOperationBinding) : MsgPop(binding.root) {

    constructor(context: Context) : this(StarPopMoreOperationBinding.inflate(LayoutInflater.from(context)))

    init {
        binding.tvWithdraw.setOnClickListener { callBack(1) }
    }

    /**
     * Above the anchor the bottom triangle shows; below it, the top one.
     */
    override fun place(above: Boolean) {
        binding.imgTriangleBottom.visibility = if (above) View.VISIBLE else View.GONE
        binding.imgTriangleTop.visibility = if (above) View.GONE else View.VISIBLE
    }
}
