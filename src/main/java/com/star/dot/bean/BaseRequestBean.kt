package com.star.dot.bean

import com.star.dot.tools.MConstant
import kotlin.random.Random

/**
 * Fields every signed gateway request carries: server-adjusted time in seconds, a random seed and
 * the game id.
 */
open class BaseRequestBean {
    val ts = (System.currentTimeMillis() - MConstant.timeDifference) / 1000
    val seed = Random.nextInt(100000, 1000000)
    val game_id = MConstant.GAME_ID
}
