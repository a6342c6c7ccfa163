/*
 * Reads the ANDROID_ID setting; a null context gives null.
 */
package com.star.dot.tools

import android.content.Context
import android.provider.Settings

object DeviceUtils {
    fun getDeviceId(context: Context?): String? =
        context?.let { Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID) }
}
