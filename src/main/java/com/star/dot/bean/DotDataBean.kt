/*
 * One recorded event: the game, device, account and server ids and a server-adjusted time in ms
 * are read from MConstant when it is built; the log id is set only when createLogId runs.
 */
package com.star.dot.bean

import com.star.dot.tools.MConstant
import java.util.UUID
import org.json.JSONObject

/**
 * One recorded event.
 */
class DotDataBean(val eventName: String, val roleId: String?) {
    var logId: String? = null
    val gameId = MConstant.GAME_ID
    val deviceId = MConstant.DEVICE_ID
    val accountId = MConstant.accountID
    val serverId = MConstant.serverID
    val ts = System.currentTimeMillis() - MConstant.timeDifference

    fun createLogId() {
        logId = UUID.randomUUID().toString()
    }

    /** [json] with every field of the [extension] object added. */
    fun mergeJson(json: String, extension: String?): String {
        // Keys of extension overwrite keys of json with the same name; e.g. {"a":1} with
        // {"a":2,"b":3} gives {"a":2,"b":3}. Invalid JSON in either one throws JSONException.
        if (extension.isNullOrEmpty()) return json
        val target = JSONObject(json)
        val source = JSONObject(extension)
        source.keys().forEach { target.put(it, source.get(it)) }
        return target.toString()
    }
}
