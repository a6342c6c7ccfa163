/*
 * A plain AppCompatTextView that XML can inflate; it adds no behaviour.
 */
package com.elvator.chat.sdk.common.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class WTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs)
