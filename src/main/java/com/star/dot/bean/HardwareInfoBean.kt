/*
 * Hardware record. initInfo fills it from MConstant, the Build fields and SystemUtils, so it holds
 * the values from the moment of that call; until then every field except event_name keeps its
 * default.
 */
package com.star.dot.bean

import android.content.Context
import android.os.Build
import com.star.dot.tools.MConstant
import com.star.sdk.data.utils.SystemUtils

/**
 * The hardware record written to the event file.
 */
class HardwareInfoBean {
    val event_name = "hardware_info"
    var device_id: String? = null
    var game_id: Int? = null
    var brand: String? = null
    var model: String? = null
    var os_version: String? = null
    var cpu: String? = null
    var total_rem: String? = null
    var screen: String? = null
    var emulator = 0
    var pressure_sensor = false
    /**
     * initInfo does not set open_id, open_id_type or email.
     */
    var open_id: String? = null
    var open_id_type: String? = null
    var email: String? = null

    fun initInfo(context: Context?) {
        device_id = MConstant.DEVICE_ID
        game_id = MConstant.GAME_ID
        brand = Build.BRAND
        model = Build.MODEL
        os_version = Build.VERSION.RELEASE
        cpu = SystemUtils.getCpuName()
        total_rem = context?.let { SystemUtils.getTotalMem(it) }
        // Width by height from MConstant, e.g. 1080x2340; it reads 0x0 while the sizes are unset.
        screen = "${MConstant.screenWidth}x${MConstant.screenHeight}"
        emulator = MConstant.runOnEmulator
        pressure_sensor = MConstant.IS_SENSOR_PRESSURE
    }
}
