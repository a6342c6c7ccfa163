/*
 * Log helpers that print only in debug mode, plus a sensor lookup.
 */
package com.star.dot.tools

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.util.Log

object WCommonUtil {
    private const val TAG = "STAR_DOT"

    /**
     * isPrint lets a caller silence one line even in debug mode.
     */
    fun wLogE(msg: String, isPrint: Boolean = true) {
        if (MConstant.deBug && isPrint) Log.e(TAG, msg)
    }

    /** With [isCollect] the line also goes to the run-time log. */
    fun wLogD(msg: String, isCollect: Boolean = false) {
        if (MConstant.deBug) Log.d(TAG, msg)
        // Collection happens whether or not debug mode is on.
        if (isCollect) LogCollect.collectLog(TAG, msg)
    }

    /**
     * Null when the context is null or the device has no sensor of that type.
     */
    fun getSensor(context: Context?, type: Int): Sensor? {
        val manager = context?.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        return manager?.getDefaultSensor(type)
    }
}
