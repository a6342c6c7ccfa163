package com.star.dot.network

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.MessageDigest

/**
 * Signs a request: SHA-256 over its fields sorted by name as "key=value" pairs joined by '&'.
 */
object RSAUtil {

    /**
     * The JSON object with its "signature" added, or with [onlySign] the signature alone.
     */
    @JvmStatic
    @JvmOverloads
    fun buildSign(json: String, onlySign: Boolean = false): String {
        val jsonObject = JsonParser.parseString(json).asJsonObject
        val signature = sign(jsonObject)
        if (onlySign) return signature
        jsonObject.addProperty("signature", signature)
        return jsonObject.toString()
    }

    private fun sign(jsonObject: JsonObject): String {
        val text = jsonObject.keySet().filter { it != "signature" }.sorted().joinToString("&") {
            val value = jsonObject.get(it)
            "$it=" + if (value.isJsonPrimitive) value.asString else value.toString()
        }
        return MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
