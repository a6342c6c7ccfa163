package com.star.union.starunion.Utils;

import android.content.Context;

public class StarUnionUtil {

    /**
     * The SDK's shared preferences.
     */
    public static final String SP_NAME = "StarUnionSDK";

    /**
     * Whether the class can be loaded, so optional dependencies are used only when present.
     */
    public static boolean isPresent(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static void removeToSharedPreferences(Context context, String key) {
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().remove(key).apply();
    }
}
