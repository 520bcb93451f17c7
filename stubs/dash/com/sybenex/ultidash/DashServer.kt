// Stand-in voor de dash-server (stubs/dash, tests): een JDK-HttpServer op localhost met de mobiele API.
package com.sybenex.ultidash

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONObject

class DashServer(versionCode: Int, versionName: String, apk: File? = null) : AutoCloseable {

    val tokens = LinkedBlockingQueue<Pair<String, String?>>()

    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)

    val baseUrl get() = "http://localhost:${server.address.port}/"

    init {
        server.createContext("/api/dash/mobile/versie") {
            it.reply(JSONObject().put("versionCode", versionCode).put("versionName", versionName).toString().toByteArray())
        }
        server.createContext("/api/dash/mobile/apk") { it.reply(apk!!.readBytes()) }
        server.createContext("/api/dash/mobile/push-token") {
            val token = JSONObject(it.requestBody.reader().readText()).getString("token")
            tokens.add(token to it.requestHeaders.getFirst("Cookie"))
            it.reply(ByteArray(0))
        }
        server.start()
    }

    private fun HttpExchange.reply(body: ByteArray) {
        sendResponseHeaders(200, body.size.toLong())
        responseBody.use { it.write(body) }
    }

    override fun close() = server.stop(0)
}
