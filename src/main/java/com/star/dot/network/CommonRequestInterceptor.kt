/*
 * Interceptor that sets the game-id and device-id headers on each request.
 */
package com.star.dot.network

import com.star.dot.tools.MConstant
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the headers every gateway request carries.
 */
class CommonRequestInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // header() replaces any earlier value of the same name; an id that is unset is sent as an
        // empty header.
        val request = chain.request().newBuilder()
            .header("game-id", MConstant.GAME_ID?.toString() ?: "")
            .header("device-id", MConstant.DEVICE_ID ?: "")
            .build()
        return chain.proceed(request)
    }
}
