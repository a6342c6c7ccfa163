/*
 * One touch sample. createScreenClickBean copies the masked action, the event's x and y, the
 * screen size and a server-adjusted time in ms.
 */
package com.star.dot.bean

import android.view.MotionEvent
import com.star.dot.tools.MConstant

/**
 * One touch of the screen; a DOWN and its UP share [dotUniqueId].
 */
class ScreenClickBean(val dotUniqueId: String?) {
    val event_name = "screen_click"
    var action = 0
    var x = 0f
    var y = 0f
    var pressure: Float? = null
    var screen_width = 0
    var screen_height = 0
    var ts = 0L

    fun createScreenClickBean(event: MotionEvent) {
        action = event.actionMasked
        x = event.x
        y = event.y
        // Pressure stays null unless the device has been marked as having a pressure sensor.
        if (MConstant.IS_SENSOR_PRESSURE) pressure = event.pressure
        screen_width = MConstant.screenWidth
        screen_height = MConstant.screenHeight
        ts = System.currentTimeMillis() - MConstant.timeDifference
    }
}
