/*
 * Run-time log upload request with numeric server-adjusted seconds, a six-digit random seed and
 * its fixed type.
 */
package com.star.dot.bean

import com.star.dot.tools.MConstant
import kotlin.random.Random

class UploadRunTimeLogFileRequestBean(
    val ts: Long = (System.currentTimeMillis() - MConstant.timeDifference) / 1000,
    val seed: Int = Random.nextInt(100000, 1000000),
    val upload_type: String = "run_time_log",
)
