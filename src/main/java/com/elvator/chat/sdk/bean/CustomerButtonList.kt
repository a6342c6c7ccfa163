package com.elvator.chat.sdk.bean

import android.view.View

/**
 * The customer-service buttons: each shows while it has a label.
 */
class CustomerButtonList {
    var transfer_human_btn: String? = null
    var evaluate_btn: String? = null

    fun isVisibilityHuman(): Int = if (transfer_human_btn.isNullOrEmpty()) View.GONE else View.VISIBLE

    fun isVisibilityEvaluate(): Int = if (evaluate_btn.isNullOrEmpty()) View.GONE else View.VISIBLE
}
