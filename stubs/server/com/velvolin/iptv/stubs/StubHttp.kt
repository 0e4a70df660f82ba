// Shared plumbing of the stand-in servers (Xtream provider, app maker's backend): JSON through
// Moshi's Map/List adapter, the data folder, and a JDK HttpServer on 127.0.0.1 with daemon threads.
package com.velvolin.iptv.stubs

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

internal object StubHttp {
    private val json = Moshi.Builder().build().adapter(Any::class.java).serializeNulls()

    /** stubs/data under the working directory (the project root under Maven), or -Diptv.stubs.dir. */
    fun dataDir(): File = File(System.getProperty("iptv.stubs.dir") ?: "stubs/data").absoluteFile

    /** Reads a JSON file; whole numbers come back as Long (Moshi reads every number as Double). */
    fun readJson(file: File): Any? = whole(json.fromJson(file.readText()))

    private fun whole(v: Any?): Any? = when (v) {
        is Double -> if (v == Math.floor(v) && !v.isInfinite()) v.toLong() else v
        is Map<*, *> -> v.entries.associate { it.key.toString() to whole(it.value) }
        is List<*> -> v.map { whole(it) }
        else -> v
    }

    fun toJson(v: Any?): String = json.toJson(v)

    fun query(ex: HttpExchange): Map<String, String> =
        (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            val k = it.substringBefore('=')
            val v = if ('=' in it) it.substringAfter('=') else ""
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.requestBody.use { it.readBytes() }
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
        ex.close()
    }

    fun sendJson(ex: HttpExchange, v: Any?, code: Int = 200) =
        send(ex, code, "application/json; charset=utf-8", toJson(v).toByteArray())

    fun sendText(ex: HttpExchange, code: Int, type: String, text: String) =
        send(ex, code, "$type; charset=utf-8", text.toByteArray())

    /** Starts a server on 127.0.0.1 and an ephemeral port; every thread it makes is a daemon. */
    fun start(handler: (HttpExchange) -> Unit): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-http").apply { isDaemon = true } }
        server.createContext("/") { ex ->
            try {
                handler(ex)
            } catch (e: Exception) {
                runCatching { sendText(ex, 500, "text/plain", "stub error: $e") }
            }
        }
        // HttpServer's dispatcher thread takes the daemon flag of the thread that starts it.
        val starter = Thread { server.start() }.apply { isDaemon = true }
        starter.start()
        starter.join()
        return server
    }
}
