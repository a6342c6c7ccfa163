/*
 * Device report: the memory and id values are fixed at construction, while the account, server,
 * device, IP, emulator and extra info fields are copied from MConstant by initOtherInfo, which the
 * constructor runs once.
 */
package com.star.dot.bean

import com.star.dot.tools.MConstant

/**
 * The device report: sizes and package once, the ids and other info refreshed by initOtherInfo.
 */
class DeviceInfoBean(
    val total_rem: String?,
    val remaining_rem: String?,
    val total_internal_memory_mb: String?,
    val remaining_internal_memory_mb: String?,
    val id_server: String?,
    val id_disk: String?,
) {
    var role_id: String? = null
    var account_id: String? = null
    var server_id: String? = null
    var device_id: String? = null
    var ip: String? = null
    var emulator = 0
    var other_info: OtherInfoBean? = null

    init {
        initOtherInfo()
    }

    /**
     * Call this again after MConstant changes, since the fields keep the values of the last copy;
     * role_id is not touched here.
     */
    fun initOtherInfo() {
        account_id = MConstant.accountID
        server_id = MConstant.serverID
        device_id = MConstant.DEVICE_ID
        ip = MConstant.IP
        emulator = MConstant.runOnEmulator
        other_info = MConstant.otherInfoBean
    }
}
