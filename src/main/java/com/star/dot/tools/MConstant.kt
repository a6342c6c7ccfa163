package com.star.dot.tools

import com.star.dot.bean.OtherInfoBean

/**
 * What the analytics part knows of the game and the device, shared by its classes.
 */
object MConstant {
    /** Gateway base URLs of environment type 2, in the order they are tried. */
    var BASE_URLS_OPEN = arrayOf("https://gateway-open.example")
    var ROLE_ID: String? = null
    var GAME_ID: Int? = null
    var DEVICE_ID: String? = null
    var IP: String? = null
    /** Local time less the server's, in ms. */
    var timeDifference = 0L
    var IS_SENSOR_PRESSURE = false
    var runOnEmulator = 0
    var screenWidth = 0
    var screenHeight = 0
    var deBug = false
    var streamPrefix: String? = null
    var accountID: String? = null
    var serverID: String? = null
    var otherInfoBean: OtherInfoBean? = null
}
