/*
 * Buffers analytics events as JSON arrays in prefixed files under the app's files directory and
 * uploads each closed file as a multipart POST. Records from addDotData and dispatchTouchEvent go
 * through writeFile, which picks the open file with getFileName, starts it with "[" or continues
 * it with ",", and closes it with "]" before upload once it nears the size cap. uploadMap counts
 * upload attempts per file name: a failed attempt is retried later through mHandler, and a
 * successful one deletes the file. A periodic Timer and initDot also close and send files, while a
 * config request decides whether screen touches are logged. setBaseInfo must run before events are
 * accepted.
 */
package com.star.dot.management

import android.content.Context
import android.hardware.Sensor
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.MotionEvent
import android.widget.Toast
import com.google.gson.reflect.TypeToken
import com.star.dot.base.BaseManagement
import com.star.dot.bean.ConfigResponseBean
import com.star.dot.bean.DotDataBean
import com.star.dot.bean.OtherInfoBean
import com.star.dot.bean.RequestConfigBean
import com.star.dot.bean.ResponseBean
import com.star.dot.bean.ScreenClickBean
import com.star.dot.bean.UploadLogFileRequestBean
import com.star.dot.listener.UploadLogFileListener
import com.star.dot.network.RSAUtil
import com.star.dot.tools.DeviceUtils
import com.star.dot.tools.EmulatorChecker
import com.star.dot.tools.LogCollect
import com.star.dot.tools.MConstant
import com.star.dot.tools.ScreenUtils
import com.star.dot.tools.WCommonUtil
import com.star.dot.tools.file.FileHelper
import java.io.File
import java.security.NoSuchAlgorithmException
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException

/**
 * Obtained through getInstance; writeFile, initDot, startLastLogFile and the upload success branch
 * all lock this instance, so choosing, appending to and deleting a file do not interleave.
 */
class DotDataManagement : BaseManagement() {

    /**
     * Null until setBaseInfo; while empty, addDotData drops events, and while null,
     * startUploadDotData sends nothing.
     */
    private var streamPrefix: String? = null
    private var baseUrlOpen: String = "https://gateway-release.example"
    private val startFileName = "star_dot_"
    /**
     * 60 * 1024 = 61440 bytes; getFileName starts a new file when appending the next record would
     * pass this.
     */
    private val maxFileSize = 60 * 1024L
    /**
     * writeFile closes a file once it reaches 61440 - 1024 = 60416 bytes, before getFileName's
     * stricter check is ever hit.
     */
    private val difference = 1024L
    /**
     * Resolved once when the instance is built; startUploadDotData joins names from fileList()
     * onto it.
     */
    private val rootPath = mContext?.filesDir?.absolutePath
    /**
     * The timer's first tick comes 60 s after start, then every 60 s.
     */
    private val periodTime = 60 * 1000L

    /**
     * Wait of 3 minutes before a failed upload is tried again.
     */
    private val delayMillis = 3 * 60 * 1000L

    /**
     * Wait of 60 s before a failed config request is repeated.
     */
    private val configDelayMillis = 60 * 1000L
    /**
     * retryUpload reschedules while the count is at most 5, so one run gives a file up to six
     * attempts: the first plus five retries.
     */
    private val uploadMaxNumber = 5
    /**
     * File name to attempt count; any entry marks the file as handed to upload, so getFileName
     * never appends to it again, and the entry is removed only after a successful upload.
     */
    private val uploadMap = ConcurrentHashMap<String, Int>()
    private var timer: Timer? = null
    /**
     * Bound to the looper of the thread that builds the instance; with no looper it is null, and
     * config and upload retries are then never scheduled.
     */
    private val mHandler = Looper.myLooper()?.let { Handler(it) }
    /**
     * Becomes true when the config lists GAME_ID, or through setCollectScreenClickStatus.
     */
    private var collectScreenClickStatus = false
    /**
     * Set on each ACTION_DOWN and reused by the following ACTION_UP so both records share one id.
     */
    private var randomUUID: String? = null
    private val collect by lazy { DotDataCollect(mContext, this) }

    /**
     * Reads device facts once into MConstant; the emulator flag is stored as 1 or 0, and
     * setDeviceId can replace the device id later.
     */
    init {
        MConstant.DEVICE_ID = DeviceUtils.getDeviceId(mContext)
        MConstant.IS_SENSOR_PRESSURE = WCommonUtil.getSensor(mContext, Sensor.TYPE_PRESSURE) != null
        val isRunOnEmulator = EmulatorChecker.isEmulator(mContext)
        WCommonUtil.wLogD("是否是模拟器isRunOnEmulator：$isRunOnEmulator", isCollect = true)
        MConstant.runOnEmulator = if (isRunOnEmulator) 1 else 0
        MConstant.screenWidth = ScreenUtils.getScreenWidth(mContext)
        MConstant.screenHeight = ScreenUtils.getScreenHeight(mContext)
    }

    /**
     * environmentType 1, the default, uses the single release URL, 2 hands the interceptor
     * MConstant.BASE_URLS_OPEN, and any other value uses the develop URL.
     */
    @JvmOverloads
    @Throws(NoSuchAlgorithmException::class)
    fun setBaseInfo(
        environmentType: Int = 1, streamPrefix: String?, gameId: String?
    ) {
        // Types 1, 0 and negatives turn debug on; 2 and above turn it off.
        MConstant.deBug = environmentType < 2
        when (environmentType) {
            1 -> {
                baseUrlOpen = "https://gateway-release.example"
                retryAndChangeUrlInterceptor.setAllBaseUrl(arrayOf(baseUrlOpen))
            }

            2 -> {
                baseUrlOpen = MConstant.BASE_URLS_OPEN[0]
                retryAndChangeUrlInterceptor.setAllBaseUrl(MConstant.BASE_URLS_OPEN)
            }

            else -> {
                baseUrlOpen = "https://gateway-develop.example"
                retryAndChangeUrlInterceptor.setAllBaseUrl(arrayOf(baseUrlOpen))
            }
        }
        MConstant.streamPrefix = streamPrefix
        this.streamPrefix =streamPrefix
        // A gameId that is not an integer string makes toInt throw NumberFormatException; null
        // leaves GAME_ID null and addDotData keeps refusing events.
        MConstant.GAME_ID = gameId?.toInt()
        BaseInfoManagement.getInstance(mContext)?.setEnvironment(environmentType)
        // initConfig only queues its request on the pool, so screen-touch collection may change
        // after events already flow; initDot then sends files left on disk.
        initConfig()
        initDot()
        collect.hardwareInfoCollect()
    }

    fun requestCountryCode(ipAddressOperation: String?) {
    }

    /**
     * Same URL choice as setBaseInfo, but deBug, streamPrefix and GAME_ID stay as they were, and
     * BaseInfoManagement is told after the config request and pending-file pass instead of before.
     */
    fun setEnvironment(environmentType: Int = 1) {
        when (environmentType) {
            1 -> {
                baseUrlOpen = "https://gateway-release.example"
                retryAndChangeUrlInterceptor.setAllBaseUrl(arrayOf(baseUrlOpen))
            }

            2 -> {
                baseUrlOpen = MConstant.BASE_URLS_OPEN[0]
                retryAndChangeUrlInterceptor.setAllBaseUrl(MConstant.BASE_URLS_OPEN)
            }

            else -> {
                baseUrlOpen = "https://gateway-develop.example"
                retryAndChangeUrlInterceptor.setAllBaseUrl(arrayOf(baseUrlOpen))
            }
        }
        initConfig()
        initDot()
        BaseInfoManagement.getInstance(mContext)?.setEnvironment(environmentType)
    }

    fun setGameInfo(
        accountId: String? = null,
        roleId: String? = null,
        serverId: String? = null
    ) {
        MConstant.accountID = accountId
        MConstant.serverID = serverId
        // Comparing before ROLE_ID is overwritten means repeating the same roleId does not rebuild
        // base info.
        if (roleId != MConstant.ROLE_ID) {
            BaseInfoManagement.getInstance(mContext)?.createBaseInfo(roleId)
        }
        MConstant.ROLE_ID = roleId
    }

    companion object {
        private var instance: DotDataManagement? = null
        internal var mContext: Context? = null

        /**
         * Each non-null context replaces the stored one and null keeps the previous; the instance
         * is built once, on the first call, using the context and thread present then.
         */
        @Synchronized
        fun getInstance(context: Context?): DotDataManagement? {
            if (context != null) {
                mContext = context
            }
            if (instance == null) {
                instance = DotDataManagement()
            }
            return instance
        }
    }

    @Synchronized
    private fun initDot() {
        val fileList = mContext?.fileList() ?: return
        val fileNameList = ArrayList<String>()
        for (fileName in fileList) {
            if (!TextUtils.isEmpty(fileName) && fileName.startsWith(startFileName)) {
                fileNameList.add(fileName)
            }
        }
        // Every prefixed file found is sent, so records left by an earlier run are not lost. A file
        // not closed yet gets its "]" first; one whose upload or retry is pending is left to it.
        for (s in fileNameList) {
            if (uploadMap[s] in 1..uploadMaxNumber) continue
            if (FileHelper.fileRead(mContext, s)?.endsWith("]") == false) FileHelper.fileWrite(mContext, s, "]")
            startUploadDotData(s)
        }
    }

    /**
     * 开启定时器
     */
    private fun startTimer() {
        // Cancelling first keeps a restart from leaving two timers firing.
        stopTimer()
        WCommonUtil.wLogE("开始定时任务")
        timer = Timer()
        val timerTask = object : TimerTask() {
            override fun run() {
                // Runs on the Timer's own thread; startLastLogFile is synchronized, so it waits
                // for any writeFile in progress.
                startLastLogFile()
            }
        }
        timer?.schedule(
            timerTask,
            periodTime, /*第一次执行任务之前的延迟时间*/
            periodTime /*以后每次执行的间隔时间*/
        )
    }

    /**
     * 取消定时任务
     */
    private fun stopTimer() {
        WCommonUtil.wLogE("取消定时任务")
        if (null != timer) {
            timer?.cancel()
            timer = null
        }
    }

    /**
     * 开启最后一个文件
     */
    @Synchronized
    fun startLastLogFile() {
        val lastFileName = getLastFileName()
        if (lastFileName != null) {
            val value = uploadMap[lastFileName]
            // A file with a count from 1 to uploadMaxNumber is left alone here, because its
            // pending retry will send it. One past its retries already has its "]".
            if (value == null || value > uploadMaxNumber) {
                // A file never sent gets its "]" here; one past its retries already has it and is
                // sent as is, raising its count once more.
                if (value == null) FileHelper.fileWrite(mContext, lastFileName, "]")
                startUploadDotData(lastFileName)
            }
        }
    }

    @Throws(NoSuchAlgorithmException::class, JSONException::class)
    fun addDotData(
        eventName: String,
        roleId: String? = null,
        extension: String? = null,
    ) {
        // The message asks the caller to run setBaseInfo first; the event is not kept.
        if (TextUtils.isEmpty(streamPrefix) || MConstant.GAME_ID == null) {
            Toast.makeText(mContext, "请先调用setBaseInfo方法", Toast.LENGTH_SHORT).show()
            return
        }
        // Every event overwrites the global role id, null included.
        MConstant.ROLE_ID = roleId
        val dotDataBean = DotDataBean(eventName = eventName, roleId = roleId)
        dotDataBean.createLogId()
        val jsonStr = gson.toJson(dotDataBean)
        // The stored record is whatever DotDataBean.mergeJson builds from the serialized bean and
        // the extension string.
        val mergeJson = dotDataBean.mergeJson(jsonStr, extension)
        WCommonUtil.wLogE("新增打点》》》》jsonStr:$mergeJson")
        writeFile(mergeJson)
    }

    @Synchronized
    fun writeFile(jStr: String) {
        // The timer is restarted by the first record after it was cancelled, so a partly filled
        // file is closed and sent by a later tick instead of waiting to fill.
        if (timer == null) {
            startTimer()
        }
        val fileName = getFileName(jStr)
        val firstName = mContext?.fileList()?.firstOrNull { fileName == it }
        // Example: the first record {a} creates "[{a}", the next gives "[{a},{b}", and the "]"
        // added on close makes a complete JSON array.
        val jsonStr = if (firstName == null) "[$jStr" else ",$jStr"
        WCommonUtil.wLogE("fileName:$fileName\njsonStr:$jsonStr", isPrint = false)
        val fileWrite = FileHelper.fileWrite(mContext, fileName, jsonStr)
        if (fileWrite) {
            val currentFileSize = FileHelper.getFileSize(mContext, fileName)
            // Closes at 60416 bytes or more, e.g. a file reaching 60500 bytes gets "]" and is
            // uploaded, and the next record starts a new file.
            if (currentFileSize >= maxFileSize - difference) {
                //拼接结束符 ]
                FileHelper.fileWrite(mContext, fileName, "]")
                startUploadDotData(fileName)
            }
        }
    }

    @Throws(NoSuchAlgorithmException::class)
    fun dispatchTouchEvent(event: MotionEvent?) {
        // Touches are ignored while collection is off; only DOWN and UP are recorded, moves and
        // other actions are not.
        if (!collectScreenClickStatus || event == null) {
            return
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                randomUUID = UUID.randomUUID().toString()
                val dotDataBean = ScreenClickBean(dotUniqueId = randomUUID)
                dotDataBean.createScreenClickBean(event)
                val jsonStr = gson.toJson(dotDataBean)
                writeFile(jsonStr)
            }

            // An UP reuses the id of the last DOWN seen by this instance, which is null if no DOWN
            // was recorded.
            MotionEvent.ACTION_UP -> {
                val dotDataBean = ScreenClickBean(dotUniqueId = randomUUID)
                dotDataBean.createScreenClickBean(event)
                val jsonStr = gson.toJson(dotDataBean)
                writeFile(jsonStr)
            }
        }
    }

    fun setCollectScreenClickStatus(collectScreenClickStatus: Boolean) {
        this.collectScreenClickStatus = collectScreenClickStatus
    }

    /**
     * 获取文件名
     *
     * @param jsonStr 当前需要拼接的字符串
     */
    private fun getFileName(jsonStr: String): String {
        // Example: last file at 61000 bytes and a 500-byte record gives 61500 > 61440, so the file
        // is closed and uploaded and a new name returned; the separator byte is not counted.
        val lastFileName = getLastFileName()
        if (lastFileName != null) {
            val isContainsValue = uploadMap.containsKey(lastFileName)
            // A file already in uploadMap is closed and being sent, so records go to a fresh file.
            if (isContainsValue) {
                return createFileName()
            } else {
                val jsonByteSize = jsonStr.toByteArray().size
                val fileSize = FileHelper.getFileSize(mContext, lastFileName)
                if (fileSize + jsonByteSize > maxFileSize) {
                    //拼接结束符 ]
                    FileHelper.fileWrite(mContext, lastFileName, "]")
                    startUploadDotData(lastFileName)
                    return createFileName()
                }
            }
        }
        // With no prefixed file at all a new name is made; writeFile then starts it with "["
        // because it is not yet in fileList().
        return lastFileName ?: createFileName()
    }

    /**
     * 获取最后一个文件名
     */
    private fun getLastFileName(): String? {
        // Picks the last prefixed name in the order fileList() returns; null when there is none or
        // no context.
        val fileList = mContext?.fileList()
        val fileName = fileList?.lastOrNull {
            if (it.startsWith(startFileName)) {
                return@lastOrNull true
            }
            return@lastOrNull false
        }
        return fileName
    }

    private fun createFileName(): String {
        // Name is the prefix, the current epoch milliseconds and ".json".
        var fileName = startFileName
        fileName += System.currentTimeMillis()
        fileName += ".json"
        return fileName
    }

    private fun startUploadDotData(fileName: String?) {
        if (TextUtils.isEmpty(fileName)) {
            return
        }
        // rootPath is the files directory, the same one fileList() and FileHelper names refer to.
        startUploadDotData(File("$rootPath/$fileName"))
    }

    private fun startUploadDotData(file: File) {
        // A missing file or unset prefix returns without counting an attempt.
        if (file.exists() && file.isFile && streamPrefix != null) {
            val fileName = file.name
            var value = uploadMap[fileName]
            // First call stores 1 and leaves the local value null; later calls bump e.g. 1 to 2
            // and keep 2 here, which the callback uses to tell a first attempt from a retry.
            if (value != null) {
                value++
                uploadMap[fileName] = value
            } else {
                uploadMap[fileName] = 1
                FileHelper.fileRead(mContext, fileName)
            }
            val logFileBean = UploadLogFileRequestBean()
            val gsonStr = gson.toJson(logFileBean)
            // The signature covers the JSON of the request bean whose fields are sent alongside it
            // as form parts.
            val sign = RSAUtil.buildSign(gsonStr, true)
            //创建请求体
            val request = Request.Builder().run {
                val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("ts", logFileBean.ts)
                    .addFormDataPart("seed", logFileBean.seed.toString())
                    .addFormDataPart("stream_prefix", logFileBean.stream_prefix!!)
                    .addFormDataPart("real_time", logFileBean.real_time)
                    .addFormDataPart("signature", sign).addFormDataPart(
                        "file", file.name, file.asRequestBody(collect.mediaType)
                    )
                    .build()
                WCommonUtil.wLogE("baseUrlOpen：$baseUrlOpen")
                url("$baseUrlOpen/report/file")
                header("Content-Type", "multipart/form-data")
                post(requestBody)
                build()
            }
            // The request is built on the caller's thread; only the network call and its handling
            // run on the pool.
            pool.execute {
                try {
                    WCommonUtil.wLogE("开始上传文件：${file.name}")
                    //通过OKHttp3 请求
                    okHttpClient.newCall(request).execute().use { response ->
                        val responseBody = response.body
                        val string = responseBody?.string()
                        val bean = gson.fromJson(string, ResponseBean::class.java)
                        WCommonUtil.wLogE(response.isSuccessful.toString() + ">>" + "响应结果：$string")
                        // Both an HTTP success and a body code of 20000 are needed; anything else
                        // schedules a retry.
                        if (response.isSuccessful && bean.code == 20000) {
                            // Same lock as writeFile, so no append can pick this file between its
                            // map removal and deletion.
                            synchronized(this@DotDataManagement) {
                                uploadMap.remove(file.name)
                                FileHelper.deleteAllFile(mContext, file.name)
                            }
                        } else {
                            retryUpload(file)
                        }
                        // Retries return here; only a first attempt, where value is null, cancels
                        // the periodic timer, which writeFile restarts on the next record.
                        value?.let {
                            return@execute
                        }
                        stopTimer()
                    }
                } catch (e: Throwable) {
                    //这里处理失败后，重新上传操作，再次发起请求
                    WCommonUtil.wLogE("响应异常：${e.message}")
                    // Network and parse exceptions take the same retry path as a rejected
                    // response.
                    retryUpload(file)
                    value?.let {
                        return@execute
                    }
                    stopTimer()
                }
            }
        }
    }

    /**
     * 请求配置，判断当前游戏是否采集屏幕点击
     */
    private fun initConfig() {
        //创建请求实体
        val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
        val requestBean = RequestConfigBean()
        val gsonStr = gson.toJson(requestBean)
        val sign = RSAUtil.buildSign(gsonStr)
        // The body sent is the signature string itself, labelled as UTF-8 JSON.
        val requestBody: RequestBody = sign.toRequestBody(mediaType)
        //创建请求体
        val request = Request.Builder().run {
            url("$baseUrlOpen/common/config")
            post(requestBody)
            build()
        }
        pool.execute {
            try {
                okHttpClient.newCall(request).execute().use { response ->
                    val responseBody = response.body
                    val string = responseBody?.string()
                    WCommonUtil.wLogE(response.isSuccessful.toString() + ">>" + "initConfig 响应结果：$string")
                    var bean: ConfigResponseBean? = null
                    if (response.isSuccessful) {
                        if (!TextUtils.isEmpty(string)) {
                            bean = gson.fromJson(string, ConfigResponseBean::class.java)
                        }
                        // Only a value shaped as a JSON array is read: "[3,7]" with GAME_ID 7
                        // turns collection on, with GAME_ID 5 off; a successful response without
                        // such a value leaves the flag unchanged.
                        if (bean?.data?.value?.isNotEmpty() == true && bean.data?.value!!.startsWith("[")) {
                            val typeToken = object : TypeToken<ArrayList<Int>>() {}
                            val decode = gson.fromJson(bean.data?.value, typeToken.type) as List<Int>
                            collectScreenClickStatus =
                                decode.indexOfFirst { it == MConstant.GAME_ID } > -1
                        }
                    } else {
                        // Only an HTTP failure or an exception is retried, and with no limit on
                        // attempts.
                        configFailure()
                    }
                    WCommonUtil.wLogE("collectScreenClickStatus：$collectScreenClickStatus")
                }
            } catch (e: Throwable) {
                WCommonUtil.wLogE("initConfig 响应异常：${e.message}")
                configFailure()
            }
        }
    }

    /**
     * 配置接口请求失败处理
     */
    private fun configFailure() {
        // Re-runs initConfig after 60 s on mHandler's looper, which then queues the request on the
        // pool again.
        mHandler?.postDelayed({ initConfig() }, configDelayMillis)
    }

    /**
     * 执行重试
     */
    private fun retryUpload(file: File) {
        // Trace: counts 1 to 5 each schedule another try, while a failure at count 6 schedules
        // none; the file then stays on disk until startLastLogFile or initDot sends it again. A
        // missing entry counts as 1.
        val value = uploadMap[file.name] ?: 1
        if (value <= uploadMaxNumber) {
            mHandler?.postDelayed({
                startUploadDotData(
                    file
                )
            }, delayMillis)
        }
    }

    fun onDestroy() {
        // Only hands the collected log to LogCollect.writeLogToFile; the timer, pending handler
        // posts and pool tasks keep running.
        WCommonUtil.wLogE("onDestroy")
        LogCollect.writeLogToFile(mContext)
    }

    fun uploadBaseInfo() {
        BaseInfoManagement.getInstance(mContext)?.createBaseInfo()
    }

    /**
     * 可选设置设备ID，不调用则自动获取
     */
    fun setDeviceId(deviceId: String?) {
        // Null or empty ids are ignored, keeping the one read in init.
        if (!TextUtils.isEmpty(deviceId)) {
            MConstant.DEVICE_ID = deviceId
        }
    }

    fun setOtherInfo(
        idfa: String? = null,
        idfv: String? = null,
        apps_flyer_id: String? = null,
        af_sdk_version: String? = null,
        device_token: String? = null,
        res_version: String? = null,
    ) {
        // Replaces the whole bean, so any argument left out becomes null.
        MConstant.otherInfoBean = OtherInfoBean(
            idfa, idfv, apps_flyer_id, af_sdk_version, device_token, res_version
        )
        BaseInfoManagement.getInstance(mContext)?.createBaseInfo()
    }

    fun uploadLogFile(listener: UploadLogFileListener? = null) {
        collect.uploadLogFile(listener)
    }

    fun getBaseUrl(): String {
        return baseUrlOpen
    }

    fun collectLog(tag: String? = null, msg: String? = null) {
        LogCollect.collectLog(tag, msg)
    }

    @Throws(NoSuchAlgorithmException::class)
    fun setBindInfo(
        openId: String? = null,
        openIdType: String? = null,
        email: String? = null
    ) {
        // Repeats the hardware collection that setBaseInfo runs, this time with the account
        // binding details.
        collect.hardwareInfoCollect(openId,openIdType,email)
    }
}
