package com.star.dot.stub

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.star.dot.network.RSAUtil
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.MultipartReader
import okio.buffer
import okio.source

/**
 * Stand-in for the analytics gateway, which cannot be had here: an HTTP server on loopback that
 * serves the six endpoints the SDK calls. It checks each request's signature and keeps what it
 * is sent. Point the SDK at [url] through MConstant.BASE_URLS_OPEN and environment type 2.
 */
class GatewayStub(private val screenClickGameIds: List<Int>) {

    /** The event files received on /report/file, as text. */
    val eventFiles = CopyOnWriteArrayList<String>()

    /** The run-time log files received on /report/file/s3, as text. */
    val logFiles = CopyOnWriteArrayList<String>()

    /** The device reports received on /report. */
    val reports = CopyOnWriteArrayList<JsonObject>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String get() = "http://${server.address.address.hostAddress}:${server.address.port}"

    fun start(): GatewayStub {
        server.createContext("/common/config") { exchange ->
            signedJson(exchange)?.let {
                reply(exchange, """{"code":20000,"data":{"value":"${screenClickGameIds}"}}""")
            }
        }
        server.createContext("/report") { exchange ->
            signedJson(exchange)?.let {
                reports.add(it)
                reply(exchange, """{"code":20000,"message":"ok"}""")
            }
        }
        server.createContext("/report/file") { exchange -> receiveFile(exchange, eventFiles) }
        server.createContext("/report/file/s3") { exchange -> receiveFile(exchange, logFiles) }
        server.createContext("/system-time") { exchange ->
            signedJson(exchange)?.let {
                reply(exchange, """{"code":20000,"data":{"timestamp":${System.currentTimeMillis() / 1000}}}""")
            }
        }
        server.createContext("/v1/network/probe") { exchange ->
            reply(exchange, """{"code":20000,"data":{"IP":"${exchange.remoteAddress.address.hostAddress}"}}""")
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    /** The body's JSON when its signature matches; else answers the refusal and gives null. */
    private fun signedJson(exchange: HttpExchange): JsonObject? {
        val json = JsonParser.parseString(exchange.requestBody.readBytes().decodeToString()).asJsonObject
        if (signed(json, json.get("signature")?.asString)) return json
        refuse(exchange)
        return null
    }

    private fun receiveFile(exchange: HttpExchange, files: MutableList<String>) {
        val boundary = exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
        val fields = JsonObject()
        var file: String? = null
        MultipartReader(exchange.requestBody.source().buffer(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = Regex("name=\"([^\"]*)\"").find(part.headers["Content-Disposition"] ?: "")?.groupValues?.get(1)
                val value = part.body.readUtf8()
                if (name == "file") file = value else fields.addProperty(name, value)
            }
        }
        if (file == null || !signed(fields, fields.remove("signature")?.asString)) return refuse(exchange)
        files.add(file!!)
        reply(exchange, """{"code":20000,"message":"ok"}""")
    }

    private fun signed(fields: JsonObject, signature: String?) = signature == RSAUtil.buildSign(fields.toString(), true)

    private fun refuse(exchange: HttpExchange) = reply(exchange, """{"code":40001,"message":"signature mismatch"}""")

    private fun reply(exchange: HttpExchange, json: String) {
        val bytes = json.toByteArray()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
