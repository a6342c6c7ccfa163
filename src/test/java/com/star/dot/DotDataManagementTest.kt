/*
 * Robolectric tests for DotDataManagement, which writes game events to star_dot_ files in the
 * app's files directory, uploads them to a gateway server, and sends device reports and run-time
 * logs. Each test points MConstant.BASE_URLS_OPEN at a local gateway, clears two singletons by
 * reflection, and starts through setBaseInfo, which addDotData needs first. Work runs on the
 * manager's pool, so drain is called before reading files or gateway state, and waitFor polls for
 * work finishing elsewhere. The gateway keeps the event files, reports and log files it accepts,
 * and tests compare these with the local files.
 */
package com.star.dot

import android.app.Application
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.star.dot.listener.UploadLogFileListener
import com.star.dot.management.DotDataManagement
import com.star.dot.network.RSAUtil
import com.star.dot.stub.GatewayStub
import com.star.dot.tools.MConstant
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DotDataManagementTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The game ids given here decide which games collect screen clicks in the click test: 9 is
     * listed and 8 is not.
     */
    private val gateway = GatewayStub(listOf(7, 9)).start()
    private lateinit var dot: DotDataManagement

    @Before
    fun setUp() {
        // Clears the private static instance of both singletons, so each test, and the second
        // start in the click test, gets fresh managers that read the current MConstant values.
        for (name in listOf("DotDataManagement", "BaseInfoManagement")) {
            Class.forName("com.star.dot.management.$name").getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        MConstant.ROLE_ID = null
        MConstant.BASE_URLS_OPEN = arrayOf(gateway.url)
        dot = DotDataManagement.getInstance(app)!!
    }

    @After
    fun tearDown() = gateway.stop()

    /**
     * Polls every 20 ms for up to 10 s and fails the test on timeout.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** Returns once every task queued on the pool before it has ended. */
    private fun drain() {
        // The four parties are the three pool tasks and this thread. The barrier trips only when
        // all three tasks run at once, and the await fails after 10 s if they never do.
        val barrier = CyclicBarrier(4)
        repeat(3) { dot.pool.execute { barrier.await() } }
        barrier.await(10, TimeUnit.SECONDS)
    }

    private fun eventFiles() = app.fileList().filter { it.startsWith("star_dot_") }

    /**
     * A file still being written has no closing bracket, so one is appended before parsing; all
     * arrays are then merged in file-list order.
     */
    private fun records(): JsonArray =
        eventFiles().map { JsonParser.parseString(File(app.filesDir, it).readText() + "]").asJsonArray }
            .fold(JsonArray()) { all, array -> all.apply { addAll(array) } }

    /**
     * The gateway already holds the leftover uploads right after this returns, as the first test
     * asserts.
     */
    private fun start(gameId: String = "7") {
        dot.setBaseInfo(2, "prefix", gameId)
        drain()
    }

    @Test
    fun setBaseInfoFetchesConfigUploadsLeftoversAndProbes() {
        // One complete leftover file and one cut short without its bracket; both must reach the
        // gateway as complete arrays.
        File(app.filesDir, "star_dot_1.json").writeText("""[{"eventName":"old"}]""")
        File(app.filesDir, "star_dot_2.json").writeText("""[{"eventName":"cut"}""")
        // Both values are reset so the probes after start can be seen setting them: the loopback
        // IP, and a time difference under 2000.
        MConstant.timeDifference = 99_999
        MConstant.IP = null
        start()
        assertEquals(setOf("""[{"eventName":"old"}]""", """[{"eventName":"cut"}]"""), gateway.eventFiles.toSet())
        waitFor { MConstant.IP == "127.0.0.1" && MConstant.timeDifference < 2_000 }
        // After start, the new event file holds only the hardware_info record.
        assertEquals(listOf("hardware_info"), records().map { it.asJsonObject["event_name"].asString })
    }

    @Test
    fun addDotDataWritesTheEventAfterSetBaseInfoOnly() {
        // Before setBaseInfo the call shows a toast and writes nothing.
        dot.addDotData("level_up", "r1", """{"level":3}""")
        assertEquals("请先调用setBaseInfo方法", ShadowToast.getTextOfLatestToast())
        assertTrue(eventFiles().isEmpty())
        start()
        dot.addDotData("level_up", "r1", """{"level":3}""")
        // Fields of the extra JSON are merged into the event beside eventName and roleId.
        val event = records().last().asJsonObject
        assertEquals("level_up", event["eventName"].asString)
        assertEquals("r1", event["roleId"].asString)
        assertEquals(3, event["level"].asInt)
    }

    @Test
    fun fullFileAndLastFileAreClosedAndUploaded() {
        start()
        val name = eventFiles().single()
        val file = File(app.filesDir, name)
        // Events padded with 900 characters are added until the file is closed with its bracket or
        // is gone after upload.
        while (file.exists() && !file.readText().endsWith("]")) dot.addDotData("fill", "r1", """{"pad":"${"x".repeat(900)}"}""")
        drain()
        // More than 50 events went into the one uploaded file, and the local file was deleted.
        assertTrue(JsonParser.parseString(gateway.eventFiles.single()).asJsonArray.size() > 50)
        assertTrue(name !in app.fileList())
        dot.addDotData("last", "r1")
        // startLastLogFile closes and uploads the file still open, which ends with the last event.
        dot.startLastLogFile()
        drain()
        assertEquals("last", JsonParser.parseString(gateway.eventFiles[1]).asJsonArray.last().asJsonObject["eventName"].asString)
        assertTrue(eventFiles().isEmpty())
    }

    @Test
    fun failedUploadIsSentAgainEveryThreeMinutesAtMostFiveTimes() {
        val attempts = AtomicInteger()
        // Answers every path with {} but fails each /report/file upload with 500, counting the
        // attempts.
        val failing = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        failing.createContext("/") { it.sendResponseHeaders(200, 2); it.responseBody.use { out -> out.write("{}".toByteArray()) } }
        failing.createContext("/report/file") { attempts.incrementAndGet(); it.sendResponseHeaders(500, -1); it.close() }
        failing.start()
        MConstant.BASE_URLS_OPEN = arrayOf("http://127.0.0.1:${failing.address.port}")
        start()
        dot.startLastLogFile()
        waitFor { attempts.get() == 1 }
        dot.setEnvironment(2)
        drain()
        val looper = shadowOf(Looper.getMainLooper())
        // For each attempt, wait until it is counted and the next main-looper task is more than a
        // minute away, then jump three minutes ahead to fire that scheduled retry.
        for (attempt in 1..6) {
            waitFor { attempts.get() == attempt }
            waitFor { attempt == 6 || looper.nextScheduledTaskTime > Duration.ofMillis(SystemClock.uptimeMillis() + 60_000) }
            ShadowLooper.idleMainLooper(3, TimeUnit.MINUTES)
        }
        // Ten more minutes bring no seventh attempt: the first try plus five retries make six.
        drain()
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES)
        drain()
        assertEquals(6, attempts.get())
        // A fresh startLastLogFile still uploads, giving attempt seven.
        dot.startLastLogFile()
        drain()
        assertEquals(7, attempts.get())
        // The kept file parses without an added bracket, so it was closed.
        JsonParser.parseString(File(app.filesDir, eventFiles().single()).readText())
        failing.stop(0)
    }

    private fun touch(action: Int) = MotionEvent.obtain(0, 0, action, 10f, 20f, 0)

    @Test
    fun screenClicksAreWrittenOnlyWhenTheGameCollectsThem() {
        // Game 8 is not in the gateway list, so the touch adds no record beside hardware_info.
        start("8")
        dot.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN))
        assertEquals(1, records().size())
        // setUp resets the singletons so the second start reads the config afresh for game 9.
        setUp()
        start("9")
        dot.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN))
        dot.dispatchTouchEvent(touch(MotionEvent.ACTION_UP))
        val clicks = records().map { it.asJsonObject }.filter { it["event_name"].asString == "screen_click" }
        assertEquals(2, clicks.size)
        // DOWN and UP of one touch share one dotUniqueId.
        assertEquals(clicks[0]["dotUniqueId"], clicks[1]["dotUniqueId"])
    }

    @Test
    fun deviceReportIsSentForANewRoleAndOnRequest() {
        start()
        dot.setGameInfo("account", "role1", "s1")
        // A new role id triggers one report carrying it.
        waitFor { gateway.reports.size == 1 }
        assertEquals("role1", gateway.reports[0]["dataBean"].asJsonObject["role_id"].asString)
        // Repeating the same role sends nothing; setOtherInfo sends the second report, and the 300
        // ms sleep checks that no third one follows.
        dot.setGameInfo("account", "role1", "s1")
        dot.setOtherInfo(idfa = "idfa-1")
        waitFor { gateway.reports.size == 2 }
        Thread.sleep(300)
        assertEquals(2, gateway.reports.size)
        assertEquals("idfa-1", gateway.reports[1]["dataBean"].asJsonObject["other_info"].asJsonObject["idfa"].asString)
        dot.uploadBaseInfo()
        waitFor { gateway.reports.size == 3 }
    }

    @Test
    fun environmentDeviceIdAndBindInfo() {
        start()
        val other = GatewayStub(emptyList()).start()
        MConstant.BASE_URLS_OPEN = arrayOf(other.url)
        // setEnvironment makes the manager read BASE_URLS_OPEN again.
        dot.setEnvironment(2)
        assertEquals(other.url, dot.getBaseUrl())
        dot.setDeviceId("device-1")
        // An empty id does not replace the one set before.
        dot.setDeviceId("")
        assertEquals("device-1", MConstant.DEVICE_ID)
        dot.setBindInfo("open-1", "vk", "e@x")
        drain()
        // The bind record carries open_id together with the device id set above.
        val bound = records().map { it.asJsonObject }.single { it.has("open_id") }
        assertEquals("open-1", bound["open_id"].asString)
        assertEquals("device-1", bound["device_id"].asString)
        other.stop()
    }

    @Test
    fun runTimeLogIsUploadedAndDeleted() {
        start()
        val codes = ArrayList<Int>()
        val listener = object : UploadLogFileListener {
            override fun uploadResultBack(code: Int, msg: String?) { synchronized(codes) { codes.add(code) } }
        }
        // The first upload, before any role id is set, reports -3. The second, after onDestroy and
        // with the log file deleted, reports -1.
        dot.uploadLogFile(listener)
        dot.setGameInfo(roleId = "role1")
        dot.onDestroy()
        app.deleteFile("star_run_time_log.txt")
        dot.uploadLogFile(listener)
        assertEquals(listOf(-3, -1), codes)
        // onDestroy writes collected lines to star_run_time_log.txt. The next upload then reports
        // 20000, the gateway gets the line, and the local file is removed.
        dot.collectLog("tag", "hello")
        dot.onDestroy()
        assertTrue(File(app.filesDir, "star_run_time_log.txt").readText().contains("tag: hello"))
        dot.uploadLogFile(listener)
        waitFor { codes.size == 3 }
        assertEquals(20000, codes[2])
        assertTrue(gateway.logFiles.single().contains("tag: hello"))
        assertTrue(!File(app.filesDir, "star_run_time_log.txt").exists())
    }

    @Test
    fun changedSignedFieldIsRefused() {
        // The signature covers seed 2 but the form sends seed 3, so the gateway must refuse the
        // upload and store no file.
        val signature = RSAUtil.buildSign("""{"ts":"1","seed":2,"stream_prefix":"p","real_time":"0"}""", true)
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("ts", "1").addFormDataPart("seed", "3").addFormDataPart("stream_prefix", "p")
            .addFormDataPart("real_time", "0").addFormDataPart("signature", signature)
            .addFormDataPart("file", "f.json", "[]".toRequestBody("text/plain".toMediaType())).build()
        val answer = OkHttpClient().newCall(Request.Builder().url("${gateway.url}/report/file").post(body).build()).execute()
        assertNotEquals(20000, JsonParser.parseString(answer.body!!.string()).asJsonObject["code"].asInt)
        assertTrue(gateway.eventFiles.isEmpty())
    }

    @Test
    fun failedRequestMovesToTheNextBaseUrl() {
        // Opening and closing a server socket leaves a loopback port nothing listens on, so the
        // first base URL fails.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        MConstant.BASE_URLS_OPEN = arrayOf("http://127.0.0.1:$closedPort", gateway.url)
        start()
        // A leftover file written after start is uploaded on setEnvironment and reaches the
        // gateway through the second URL.
        File(app.filesDir, "star_dot_2.json").writeText("[]")
        dot.setEnvironment(2)
        drain()
        assertTrue("[]" in gateway.eventFiles)
    }
}
