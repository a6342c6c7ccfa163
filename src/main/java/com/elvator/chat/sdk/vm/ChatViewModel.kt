package com.elvator.chat.sdk.vm

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.elvator.chat.sdk.bean.SessionInfoResult
import com.elvator.chat.sdk.common.tools.MConstant
import com.elvator.chat.sdk.database.IMDataBase
import com.elvator.chat.sdk.entity.Message
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.concurrent.Executors
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.jsoup.Jsoup

/**
 * The chat's calls to the chat server and to web pages. Work runs on a background thread; every
 * callback comes on the main thread.
 */
class ChatViewModel(context: Context) {

    private val dataBase = IMDataBase.getInstance(context)
    private val gson = Gson()
    private val client = OkHttpClient()
    private val pool = Executors.newFixedThreadPool(2)
    private val mainHandler = Handler(Looper.getMainLooper())

    /** The server's answer as JSON, or null when the call failed. */
    private fun post(path: String, body: Any): JsonObject? = try {
        val request = Request.Builder().url(MConstant.BASE_URL + path)
            .post(gson.toJson(body).toRequestBody("application/json; charset=utf-8".toMediaType())).build()
        client.newCall(request).execute().use { response ->
            gson.fromJson(response.body?.string(), JsonObject::class.java)?.takeIf { response.isSuccessful && it["code"]?.asInt == 0 }
        }
    } catch (e: Exception) {
        null
    }

    /** The users of the session ids; they are kept in IMDataBase too. Nothing is called on failure. */
    fun getSessionsInfo(ids: ArrayList<String>, callback: (SessionInfoResult) -> Unit) {
        pool.execute {
            val result = post("/session/info", mapOf("ids" to ids))?.let { gson.fromJson(it, SessionInfoResult::class.java) }
            result?.items?.let { dataBase.saveUsers(it) }
            if (result != null) mainHandler.post { callback(result) }
        }
    }

    /** Sends [msg]; on success it gets the server's message_id, seq and sendTime. */
    fun sendMsg(msg: Message, callback: (Boolean) -> Unit) {
        pool.execute {
            val answer = post("/message/send", msg)
            mainHandler.post {
                answer?.let {
                    msg.message_id = it["message_id"].asString
                    msg.seq = it["seq"].asLong
                    msg.sendTime = it["sendTime"].asLong
                }
                callback(answer != null)
            }
        }
    }

    fun withdrawMsg(msg: Message, callback: (Boolean) -> Unit) {
        pool.execute {
            val answer = post("/message/withdraw", mapOf("message_id" to msg.message_id))
            mainHandler.post { callback(answer != null) }
        }
    }

    /** Reads the page at [url] for its link card. Nothing is called when it cannot be read. */
    fun jsoupUri(url: String, callback: (title: String?, des: String?, icon: String?, webUrl: String?) -> Unit) {
        pool.execute {
            try {
                val document = Jsoup.connect(url).get()
                val des = document.selectFirst("meta[name=description]")?.attr("content")
                val icon = document.selectFirst("link[rel~=(?i)icon]")?.absUrl("href")
                mainHandler.post { callback(document.title(), des, icon, url) }
            } catch (e: Exception) {
            }
        }
    }
}
