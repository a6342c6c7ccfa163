/*
 * Shows text as a short toast in the given context.
 */
package com.elvator.chat.sdk.common.tools

import android.content.Context
import android.widget.Toast

fun toast(text: String, context: Context) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}
