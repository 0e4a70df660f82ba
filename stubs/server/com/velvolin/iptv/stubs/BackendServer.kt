// Stand-in for the app maker's backend (core/DeviceApi.kt): the device calls are a licence check and
// always refuse (no pushed key, status "blocked", no playlist); the content calls (hosts, config,
// brand, notice report, app/latest, files/<name>) come from stubs/data/backend.json and stubs/data/files/.
package com.velvolin.iptv.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File

@Suppress("UNCHECKED_CAST")
class BackendServer(private val xtreamBase: String, private val dataDir: File = StubHttp.dataDir()) {
    private val data = subst(StubHttp.readJson(File(dataDir, "backend.json"))) as Map<String, Any?>
    private val config = data["config"] as Map<String, Any?>

    private var server: HttpServer? = null
    val base: String get() = "http://127.0.0.1:${server!!.address.port}/"

    /** Puts the Xtream stand-in's address where the data file says {xtream}. */
    private fun subst(v: Any?): Any? = when (v) {
        is String -> v.replace("{xtream}", xtreamBase)
        is Map<*, *> -> v.mapValues { subst(it.value) }
        is List<*> -> v.map { subst(it) }
        else -> v
    }

    fun start(): BackendServer {
        if (server == null) server = StubHttp.start(::handle)
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private var warpClients = 0

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val post = ex.requestMethod == "POST"
        when {
            // Licence check: never a pushed key, always a blocking status and no playlist.
            post && path == "/api/device/register" -> StubHttp.sendJson(ex, mapOf("key" to null))
            // For tests of the re-pair branch: device ids listed in this property are unknown (404).
            path == "/api/device/playlist" && StubHttp.query(ex)["device_id"] in System.getProperty("iptv.stub.unknownDevices", "").split(',') ->
                StubHttp.sendJson(ex, mapOf("error" to "unknown device"), 404)
            path == "/api/device/playlist" -> StubHttp.sendJson(ex, mapOf(
                "status" to "blocked", "message" to data["blocked_message"], "playlist" to null, "expires_at" to null,
            ))
            // Content.
            path == "/api/hosts" -> StubHttp.sendJson(ex, mapOf("hosts" to data["hosts"]))
            path == "/api/config" -> StubHttp.sendJson(ex, config)
            path == "/api/brand" -> StubHttp.sendJson(ex, config["brand"])
            post && path == "/api/notice/report" -> StubHttp.sendJson(ex, mapOf("ok" to true))
            path == "/api/app/latest" -> StubHttp.sendJson(ex, config["app"])
            path.startsWith("/files/") -> file(ex, path.removePrefix("/files/"))
            // Stand-in for WARP's registration server: each key registered gets the next tunnel address.
            post && path == "/warp/reg" -> StubHttp.sendJson(ex, mapOf("config" to mapOf(
                "peers" to listOf(data["warp_peer"]),
                "interface" to mapOf("addresses" to mapOf("v4" to "172.16.0.${++warpClients + 1}", "v6" to null)),
            )))
            else -> StubHttp.sendJson(ex, mapOf("error" to "not found"), 404)
        }
    }

    private fun file(ex: HttpExchange, name: String) {
        val f = File(File(dataDir, "files"), name)
        if (name.isEmpty() || '/' in name || name.startsWith(".") || !f.isFile) {
            return StubHttp.sendJson(ex, mapOf("error" to "not found"), 404)
        }
        val type = when (f.extension.lowercase()) {
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "apk" -> "application/vnd.android.package-archive"
            else -> "application/octet-stream"
        }
        StubHttp.send(ex, 200, type, f.readBytes())
    }
}
