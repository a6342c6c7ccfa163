package com.star.union.network.utils;

import android.util.Log;

/**
 * Stand-in for the account-login SDK's logger (see StarUnionSDK).
 */
public class Logger {
    public static void d(String msg) {
        Log.d("StarUnionSDK", msg);
    }
}
