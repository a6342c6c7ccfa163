package com.star.dot.tools

import android.content.Context
import android.hardware.Sensor
import android.os.Build

object EmulatorChecker {
    /** Emulator builds name themselves so, and have no light sensor. */
    fun isEmulator(context: Context?): Boolean =
        Build.FINGERPRINT.startsWith("generic") || Build.MODEL.contains("Emulator")
                || Build.HARDWARE == "goldfish" || Build.HARDWARE == "ranchu"
                || WCommonUtil.getSensor(context, Sensor.TYPE_LIGHT) == null
}
