/*
 * Signed gateway request that carries a device report, or null.
 */
package com.star.dot.bean

class BaseInfoRequestBean(val dataBean: DeviceInfoBean?) : BaseRequestBean()
