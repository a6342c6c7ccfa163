/*
 * Extra device ids and versions attached to a device report.
 */
package com.star.dot.bean

class OtherInfoBean(
    val idfa: String?,
    val idfv: String?,
    val apps_flyer_id: String?,
    val af_sdk_version: String?,
    val device_token: String?,
    val res_version: String?,
)
