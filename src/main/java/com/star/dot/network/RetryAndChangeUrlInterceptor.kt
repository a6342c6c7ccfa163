package com.star.dot.network

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * When a request to one of the base URLs fails, sends it again to the next base URL of the list.
 */
class RetryAndChangeUrlInterceptor : Interceptor {

    @Volatile
    private var baseUrls: Array<String> = emptyArray()

    fun setAllBaseUrl(urls: Array<String>) {
        baseUrls = urls
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        val urls = baseUrls
        val url = request.url.toString()
        val first = urls.indexOfFirst { url.startsWith(it) }
        var index = first
        while (true) {
            val last = index < 0 || index + 1 >= urls.size
            try {
                val response = chain.proceed(request)
                if (response.isSuccessful || last) return response
                response.close()
            } catch (e: IOException) {
                if (last) throw e
            }
            index++
            request = request.newBuilder().url(urls[index] + url.substring(urls[first].length)).build()
        }
    }
}
