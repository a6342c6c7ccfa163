/*
 * Screen size in pixels from the resources' display metrics; a null context gives 0.
 */
package com.star.dot.tools

import android.content.Context

object ScreenUtils {
    fun getScreenWidth(context: Context?): Int = context?.resources?.displayMetrics?.widthPixels ?: 0

    fun getScreenHeight(context: Context?): Int = context?.resources?.displayMetrics?.heightPixels ?: 0
}
