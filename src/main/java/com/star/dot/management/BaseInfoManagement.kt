/*
 * Keeps one shared instance that sends device storage, memory, package and version data to a
 * backend, and that fetches the server time and the client IP. All calls use one OkHttp client and
 * a three-thread pool. setEnvironment picks the base URL and then queues the IP probe and the time
 * request. createBaseInfo builds or refreshes a cached DeviceInfoBean, stamps a role id on it and
 * queues the signed upload. Every task runs in the background, logs its outcome and catches every
 * Throwable, so callers get nothing back; results land only in MConstant.timeDifference and
 * MConstant.IP.
 */
package com.star.dot.management

import android.content.Context
import android.text.TextUtils
import com.google.gson.Gson
import com.star.dot.bean.BaseInfoRequestBean
import com.star.dot.bean.BaseRequestBean
import com.star.dot.bean.BaseResponseBean
import com.star.dot.bean.DeviceInfoBean
import com.star.dot.bean.NetworkProbeResponseBean
import com.star.dot.network.CommonRequestInterceptor
import com.star.dot.network.RSAUtil
import com.star.dot.network.RetryAndChangeUrlInterceptor
import com.star.dot.tools.MConstant
import com.star.sdk.data.utils.SystemUtils
import com.star.dot.tools.WCommonUtil
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor

internal class BaseInfoManagement {

    /**
     * Built on the first createBaseInfo call and reused after that; later calls only run
     * initOtherInfo on it.
     */
    private var deviceInfoBean: DeviceInfoBean? = null

    /**
     * Requests read this value when they are built, and getIP and getServiceTime build theirs
     * inside the pool task. A host change made after queueing can therefore still reach those two
     * requests, but not an upload that is already queued.
     */
    private var BASE_URL = "https://api-release.example"

    private val gson: Gson by lazy {
        Gson()
    }

    private val mediaType: MediaType? = "application/json; charset=utf-8".toMediaTypeOrNull()

    //线程池
    private val pool: ExecutorService = Executors.newScheduledThreadPool(3)

    //重试机网址切换机制
    private val retryAndChangeUrlInterceptor: RetryAndChangeUrlInterceptor by lazy {
        // The client holds this same instance, so the URL list that setEnvironment passes to
        // setAllBaseUrl applies to every request made through okHttpClient.
        RetryAndChangeUrlInterceptor()
    }

    // okHttp网络请求，这里不用Retrofit了
    private val okHttpClient: OkHttpClient by lazy {
        // The logging level is left at the OkHttp default, which is NONE, so this interceptor
        // writes no log lines as configured.
        val loggingInterceptor = HttpLoggingInterceptor()
        OkHttpClient.Builder()
            .connectTimeout(15L, TimeUnit.SECONDS)
            .readTimeout(15L, TimeUnit.SECONDS)
            .writeTimeout(15L, TimeUnit.SECONDS)
            .addInterceptor(CommonRequestInterceptor())
            .addInterceptor(retryAndChangeUrlInterceptor)
            .addInterceptor(loggingInterceptor)
            .build()
    }

    /**
     * 0 selects develop and 1 selects release. Any other value, for example 2, starts on
     * BASE_URLS_OPEN[0] and gives the retry interceptor the whole list to switch through.
     */
    fun setEnvironment(environmentType: Int = 0) {
        BASE_URL = when (environmentType) {
            0 -> "https://api-develop.example"
            1 -> "https://api-release.example"
            else -> {
                //使用 BASE_URLS_OPEN 中的域名，并交给重试拦截器切换
                retryAndChangeUrlInterceptor.setAllBaseUrl(MConstant.BASE_URLS_OPEN)
                MConstant.BASE_URLS_OPEN[0]
            }
        }

        // Both calls only queue tasks on the pool, so they may finish in either order.
        getIP()
        getServiceTime()
    }

    /**
     * 上报设备基础信息
     */
    fun createBaseInfo(roleId: String? = null) {
        // These memory, storage, package and version values are read once. Later reports resend
        // them unchanged.
        if (deviceInfoBean == null) {
            val totalStorage = SystemUtils.getTotalInternalMemorySize()
            val remainingStorage = SystemUtils.getAvailableInternalMemorySize()
            val totalMem = SystemUtils.getTotalMem(mContext)
            val remainingMem = SystemUtils.getAvailMem(mContext)
            val packageName = mContext?.packageName
            val version = SystemUtils.getVersion(mContext)
            deviceInfoBean = DeviceInfoBean(
                total_rem = totalMem,
                remaining_rem = remainingMem,
                total_internal_memory_mb = totalStorage,
                remaining_internal_memory_mb = remainingStorage,
                id_server = packageName,
                id_disk = version
            )
        } else {
            deviceInfoBean?.initOtherInfo()
        }

        // A null roleId falls back to MConstant.ROLE_ID, so a previously set role is reused.
        deviceInfoBean?.role_id = roleId ?: MConstant.ROLE_ID
        uploadBaseInfo(deviceInfoBean)
    }

    private fun uploadBaseInfo(dataBean: DeviceInfoBean?) {
        val baseInfoRequestBean = BaseInfoRequestBean(dataBean = dataBean)
        var jsonString = gson.toJson(baseInfoRequestBean)

        WCommonUtil.wLogE("设备信息上报：$jsonString")

        // The JSON logged above is the unsigned form. The body actually sent is whatever buildSign
        // returns.
        jsonString = RSAUtil.buildSign(jsonString)
        val body = jsonString.toRequestBody(mediaType)
        val request: Request = Request.Builder().url("$BASE_URL/report").post(body).build()
        val thread = Runnable {
            try {
                val response = okHttpClient.newCall(request).execute()
                // use closes the response even when reading the body throws.
                response.use {
                    val result = it.body?.string()
                    WCommonUtil.wLogE("${response.isSuccessful}>>设备信息上报响应结果：$result")
                }
            } catch (e: Throwable) {
                WCommonUtil.wLogE("设备信息上报响应异常：${e.message}")
            }
        }
        pool.execute(thread)
    }

    /**
     * 获取服务时间
     */
    private fun getServiceTime() {
        val thread = Runnable {
            try {
                val baseBean = BaseRequestBean()
                val jsonString = RSAUtil.buildSign(gson.toJson(baseBean))
                val body = jsonString.toRequestBody(mediaType)

                val request: Request = Request.Builder().url("$BASE_URL/system-time").post(body).build()

                val response = okHttpClient.newCall(request).execute()
                response.use {
                    val result = it.body?.string()

                    WCommonUtil.wLogE("${response.isSuccessful}>>getServiceTime 响应结果：$result")

                    if (response.isSuccessful && !TextUtils.isEmpty(result)) {
                        val responseBean = gson.fromJson(result, BaseResponseBean::class.java)
                        val time = responseBean.data?.timestamp
                        // The server timestamp is treated as seconds. For example, a local time of
                        // 10_000 ms and a server time of 7 s give 3000 ms. A missing timestamp
                        // resets the difference to 0.
                        MConstant.timeDifference = if (time != null) System.currentTimeMillis() - time * 1000 else 0L
                        WCommonUtil.wLogE("本地UTC时间和服务器时间差为：${MConstant.timeDifference}")
                    }
                }

            } catch (e: Throwable) {
                WCommonUtil.wLogE("getServiceTime 响应异常：${e.message}")
            }
        }
        pool.execute(thread)
    }

    /**
     * 获取IP地址
     */
    private fun getIP() {
        val thread = Runnable {
            try {
                val request: Request = Request.Builder().url("$BASE_URL/v1/network/probe").get().build()
                val response = okHttpClient.newCall(request).execute()
                response.use {
                    val result = it.body?.string()

                    WCommonUtil.wLogE("${response.isSuccessful}>>getIP 响应结果：$result")

                    if (response.isSuccessful && !TextUtils.isEmpty(result)) {
                        val responseBean = gson.fromJson(result, NetworkProbeResponseBean::class.java)
                        // MConstant.IP changes only when the response carries an IP; otherwise the
                        // previous value stays.
                        responseBean?.data?.let {
                            it.IP?.let { IP ->
                                MConstant.IP = IP
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                WCommonUtil.wLogE("getIP 响应异常：${e.message}")
            }
        }
        pool.execute(thread)
    }

    companion object {

        private var instance: BaseInfoManagement? = null
        /**
         * Set only when the instance is first created, so a null context at that moment stays null
         * for the whole process.
         */
        private var mContext: Context? = null

        /**
         * The lock on the companion ensures one instance across threads. Contexts passed on later
         * calls are ignored.
         */
        @Synchronized
        fun getInstance(context: Context?): BaseInfoManagement? {
            if (instance == null) {
                mContext = context
                instance = BaseInfoManagement()
            }
            return instance
        }
    }

}
