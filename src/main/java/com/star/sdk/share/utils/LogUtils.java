/*
 * Writes debug lines under the STAR_SHARE tag, with no debug check.
 */
package com.star.sdk.share.utils;

import android.util.Log;

public class LogUtils {

    public static void log(String msg) {
        Log.d("STAR_SHARE", msg);
    }
}
