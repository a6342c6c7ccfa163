/*
 * Log upload request. ts is server-adjusted seconds as text, seed is a random number from 100000
 * to 999999, and real_time is "0" by default.
 */
package com.star.dot.bean

import com.star.dot.tools.MConstant
import kotlin.random.Random

class UploadLogFileRequestBean(
    val ts: String = ((System.currentTimeMillis() - MConstant.timeDifference) / 1000).toString(),
    val seed: Int = Random.nextInt(100000, 1000000),
    val stream_prefix: String? = MConstant.streamPrefix,
    val real_time: String = "0",
)
