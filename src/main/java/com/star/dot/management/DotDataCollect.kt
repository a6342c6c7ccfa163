/*
 * Uploads the runtime log file and collects hardware details. It borrows the HTTP client, Gson,
 * thread pool and base URL from the DotDataManagement it is given. uploadLogFile requires a role
 * id, flushes LogCollect to disk, sends the file as a multipart form with signed parameters on the
 * management pool, and reports back through the listener. The listener gets -3 when there is no
 * role id, -1 when the file is missing, -2 on an exception, and otherwise the server or HTTP code.
 * hardwareInfoCollect serializes a HardwareInfoBean and hands it to management.writeFile.
 */
package com.star.dot.management

import android.content.Context
import android.text.TextUtils
import com.google.gson.Gson
import com.star.dot.bean.HardwareInfoBean
import com.star.dot.bean.ResponseBean
import com.star.dot.bean.UploadRunTimeLogFileRequestBean
import com.star.dot.listener.UploadLogFileListener
import com.star.dot.network.RSAUtil
import com.star.dot.tools.LogCollect
import com.star.dot.tools.MConstant
import com.star.dot.tools.WCommonUtil
import com.star.dot.tools.file.FileHelper
import java.io.File
import java.security.NoSuchAlgorithmException
import kotlin.math.abs
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody

internal class DotDataCollect(private val mContext: Context?, private val management: DotDataManagement) {

    /**
     * Computed on first use and reused for every later upload.
     */
    private val rootPath: String  by lazy {
        createRootPath()
    }

    private val gson: Gson by lazy {
        Gson()
    }

    /**
     * Content type given to the uploaded log file part.
     */
    val mediaType: MediaType? = "text/x-markdown; charset=utf-8".toMediaTypeOrNull()

    /**
     * 上传日志文件
     */
    fun uploadLogFile(listener: UploadLogFileListener? = null) {
        // isEmpty also catches null, so past this check ROLE_ID is set.
        if (TextUtils.isEmpty(MConstant.ROLE_ID)) {
            listener?.uploadResultBack(-3, "请先调用setGameInfo方法设置roleId")
            return
        }

        // The flush must come before the existence check, or the file could be missing or hold
        // stale contents.
        LogCollect.writeLogToFile()

        val file = File("$rootPath/${LogCollect.logFileName}")
        if (file.exists() && file.isFile) {
            val baseUrl = management.getBaseUrl()
            val uploadRunTimeLogFileRequestBean = UploadRunTimeLogFileRequestBean()

            // One bean instance supplies both the signed JSON and the separate ts and seed fields,
            // so the signature matches the values that are sent.
            val jsonString = management.gson.toJson(uploadRunTimeLogFileRequestBean)
            //对参数签名
            val signature = RSAUtil.buildSign(jsonString, true)
            // Local time minus the stored offset approximates the server clock in ms; for example,
            // 10_000 minus 3000 gives 7000. It is used only in the uploaded file name.
            val serverTime = abs(System.currentTimeMillis() - MConstant.timeDifference)

            //MultipartBody.Builder 式拼接表单数据
            val requestBody: RequestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("ts", uploadRunTimeLogFileRequestBean.ts.toString())
                .addFormDataPart("seed", uploadRunTimeLogFileRequestBean.seed.toString())
                .addFormDataPart("upload_type", uploadRunTimeLogFileRequestBean.upload_type)
                .addFormDataPart("signature", signature)
                .addFormDataPart(
                    "file", "${MConstant.GAME_ID}_${MConstant.ROLE_ID ?: MConstant.DEVICE_ID}_${serverTime}_RunTime_Log.txt",
                    file.asRequestBody(mediaType)
                )
                .build()

            WCommonUtil.wLogE("运行日志文件 baseUrl：$baseUrl")

            val request: Request = Request.Builder()
                .url("$baseUrl/report/file/s3")
                .header("Content-Type", "multipart/form-data")
                .post(requestBody)
                .build()
            val thread = Runnable {
                try {
                    WCommonUtil.wLogE("运行日志 开始上传文件：${file.name}")
                    val response = management.okHttpClient.newCall(request).execute()
                    response.use {
                        val result = it.body?.string()
                        WCommonUtil.wLogE("${response.isSuccessful}>>运行日志 响应结果：$result")

                        // HTTP status and message are the defaults, used when the body is empty.
                        var code: Int = response.code
                        var msg: String? = response.message

                        if (!TextUtils.isEmpty(result)) {
                            val responseBean: ResponseBean? =
                                management.gson.fromJson(result, ResponseBean::class.java)

                            // When a body is present, its code replaces the HTTP code; a bean with
                            // no code gives 0.
                            code = responseBean?.code ?: 0
                            msg = responseBean?.message
                        }

                        // The local log is deleted only on 20000, so any other result keeps it for
                        // a later attempt.
                        if (20000 == code) {
                            FileHelper.deleteFile(mContext, LogCollect.logFileName)
                        }

                        // The listener is called on a pool thread, not the caller's thread.
                        listener?.uploadResultBack(code, msg)
                    }
                } catch (e: Throwable) {
                    WCommonUtil.wLogE("运行日志 响应异常：${e.message}")
                    listener?.uploadResultBack(-2, e.message)
                }
            }
            management.pool.execute(thread)
        } else {
            listener?.uploadResultBack(-1, "日志文件不存在!")
        }
    }

    /**
     * 硬件信息收集
     */
    @Throws(NoSuchAlgorithmException::class)
    fun hardwareInfoCollect(
        openId: String? = null,
        openIdType: String? = null,
        email: String? = null,
    ) {
        //硬件信息收集
        val hardwareInfoBean = HardwareInfoBean()
        // initInfo fills the bean from the context first, and the account fields are then set over
        // it.
        hardwareInfoBean.initInfo(mContext)
        hardwareInfoBean.open_id = openId
        hardwareInfoBean.open_id_type = openIdType
        hardwareInfoBean.email = email
        val hardwareInfo = gson.toJson(hardwareInfoBean)

        WCommonUtil.wLogD("收集到的硬件信息：$hardwareInfo")
        // Nothing is uploaded here; the JSON goes only to management.writeFile.
        management.writeFile(hardwareInfo)

    }


}
