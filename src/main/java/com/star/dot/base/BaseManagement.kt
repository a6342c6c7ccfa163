/*
 * Holds the HTTP client, Gson and three-thread scheduled pool that a management class and its
 * helpers share; the client is built once, on first use.
 */
package com.star.dot.base

import com.google.gson.Gson
import com.star.dot.network.CommonRequestInterceptor
import com.star.dot.network.RetryAndChangeUrlInterceptor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * The client, Gson and thread pool that a management class and its helpers share.
 */
open class BaseManagement {

    val gson: Gson by lazy { Gson() }

    val pool: ExecutorService = Executors.newScheduledThreadPool(3)

    /**
     * Kept as its own field so callers can give this same instance its base URL list through
     * setAllBaseUrl.
     */
    val retryAndChangeUrlInterceptor: RetryAndChangeUrlInterceptor by lazy {
        RetryAndChangeUrlInterceptor()
    }

    val okHttpClient: OkHttpClient by lazy {
        // Headers are added before the retry interceptor runs, so every retried copy, built from
        // the request it received, keeps them.
        OkHttpClient.Builder()
            .connectTimeout(15L, TimeUnit.SECONDS)
            .readTimeout(15L, TimeUnit.SECONDS)
            .writeTimeout(15L, TimeUnit.SECONDS)
            .addInterceptor(CommonRequestInterceptor())
            .addInterceptor(retryAndChangeUrlInterceptor)
            .build()
    }
}
