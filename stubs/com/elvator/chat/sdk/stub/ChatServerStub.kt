package com.elvator.chat.sdk.stub

import com.elvator.chat.sdk.bean.User
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

/**
 * Stand-in for the chat server, which cannot be had here: an HTTP server on loopback that knows
 * the users it is given, answers session info, takes sent messages (giving each its id, seq and
 * time) and the withdraw of a message it holds. Point the SDK at [url] through MConstant.BASE_URL.
 */
class ChatServerStub(users: List<User>) {

    private val users = users.associateBy { it.session_id }
    private val gson = Gson()
    private val seq = AtomicLong()

    /** Every session id it was asked about, once per request. */
    val askedIds = CopyOnWriteArrayList<String>()

    /** The messages it holds, by message_id. */
    val messages = ConcurrentHashMap<String, JsonObject>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String get() = "http://${server.address.address.hostAddress}:${server.address.port}"

    fun start(): ChatServerStub {
        server.createContext("/session/info") { exchange ->
            val ids = body(exchange).getAsJsonArray("ids").map { it.asString }
            askedIds.addAll(ids)
            reply(exchange, mapOf("code" to 0, "items" to ids.mapNotNull { users[it] }))
        }
        server.createContext("/message/send") { exchange ->
            val message = body(exchange)
            val next = seq.incrementAndGet()
            message.addProperty("message_id", "m$next")
            message.addProperty("seq", next)
            message.addProperty("sendTime", System.currentTimeMillis() / 1000)
            messages["m$next"] = message
            reply(exchange, message.apply { addProperty("code", 0) })
        }
        server.createContext("/message/withdraw") { exchange ->
            val held = messages.remove(body(exchange)["message_id"]?.asString ?: "")
            reply(exchange, mapOf("code" to if (held != null) 0 else 404))
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun body(exchange: HttpExchange) =
        gson.fromJson(exchange.requestBody.readBytes().decodeToString(), JsonObject::class.java)

    private fun reply(exchange: HttpExchange, answer: Any) {
        val bytes = gson.toJson(answer).toByteArray()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
