// Stand-in for the IPTV provider's Xtream-Codes server: player_api.php, xmltv.php and the stream
// paths (/live, /movie, /series, /timeshift), serving the small catalogue in stubs/data/xtream.json.
package com.velvolin.iptv.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.TimeZone

/**
 * Answers the app's Xtream-Codes requests from the catalogue read once from xtream.json. handle
 * routes player_api.php and xmltv.php by path and sends every other path to stream, and each of
 * those three checks the username and password against the logins list before answering. The EPG
 * of both endpoints comes from schedule, which lays a channel's programmes back to back from the
 * current hour, so the listings move with the clock. Unlike a real provider, every known stream
 * (live, film, episode or timeshift) gets the same few kilobytes of TS_BYTES whatever its id or
 * extension.
 */
@Suppress("UNCHECKED_CAST")
class XtreamServer(dataDir: File = StubHttp.dataDir()) {
    private val data = StubHttp.readJson(File(dataDir, "xtream.json")) as Map<String, Any?>
    /** Accounts that differ only in their expiry (days from now; negative = expired). */
    private val logins = data["logins"] as List<Map<String, Any?>>
    private fun account(user: String?, pass: String?) = logins.find { it["username"] == user && it["password"] == pass }

    private fun list(key: String) = (data[key] as? List<Map<String, Any?>>).orEmpty()
    private val channels = list("live_streams")
    private val movies = list("vod_streams")
    private val shows = list("series")
    private val episodeIds: Set<String> = shows.flatMap { s ->
        (s["seasons"] as List<Map<String, Any?>>).flatMap { se -> (se["episodes"] as List<Map<String, Any?>>).map { it["id"].toString() } }
    }.toSet()

    private var server: HttpServer? = null
    val port: Int get() = server!!.address.port
    val base: String get() = "http://127.0.0.1:$port"

    fun start(): XtreamServer {
        if (server == null) server = StubHttp.start(::handle)
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        when {
            path == "/player_api.php" -> playerApi(ex, StubHttp.query(ex))
            path == "/xmltv.php" -> xmltv(ex, StubHttp.query(ex))
            else -> stream(ex, path.split('/').drop(1))
        }
    }

    private fun loggedIn(q: Map<String, String>) = account(q["username"], q["password"]) != null

    // ---- player_api.php

    private fun playerApi(ex: HttpExchange, q: Map<String, String>) {
        val action = q["action"].orEmpty()
        val listActions = setOf("get_live_categories", "get_vod_categories", "get_series_categories", "get_live_streams", "get_vod_streams", "get_series")
        if (!loggedIn(q)) {
            return StubHttp.sendJson(ex, if (action in listActions) emptyList<Any>() else mapOf("user_info" to mapOf("auth" to 0)))
        }
        val cat = q["category_id"]?.takeIf { it.isNotEmpty() }
        fun byCat(items: List<Map<String, Any?>>) = items.filter { cat == null || it["category_id"].toString() == cat }
        val now = System.currentTimeMillis() / 1000
        val answer: Any? = when (action) {
            "" -> mapOf(
                "user_info" to mapOf(
                    "username" to q["username"], "password" to q["password"], "auth" to 1, "status" to "Active",
                    "exp_date" to (now + (account(q["username"], q["password"])!!["exp_days"] as Long) * 86400).toString(), "max_connections" to "1",
                ),
                "server_info" to mapOf("url" to "127.0.0.1", "port" to port.toString(), "server_protocol" to "http", "timestamp_now" to now),
            )
            "get_live_categories" -> categories("live_categories")
            "get_vod_categories" -> categories("vod_categories")
            "get_series_categories" -> categories("series_categories")
            "get_live_streams" -> byCat(channels).map { (it - "programmes") + ("stream_type" to "live") }
            "get_vod_streams" -> byCat(movies).map { (it - "info") + ("stream_type" to "movie") }
            "get_series" -> byCat(shows).map { it - "seasons" }
            "get_vod_info" -> movies.find { it["stream_id"] == q["vod_id"] }?.let { vodInfo(it) } ?: emptyMap<String, Any>()
            "get_series_info" -> shows.find { it["series_id"] == q["series_id"] }?.let { seriesInfo(it) } ?: emptyMap<String, Any>()
            "get_short_epg" -> {
                val limit = q["limit"]?.toIntOrNull() ?: 4
                val ch = channels.find { it["stream_id"] == q["stream_id"] }
                mapOf("epg_listings" to (ch?.let { c -> schedule(c, now).filter { it.end > now }.take(limit).map { listing(c, it, now, false) } } ?: emptyList()))
            }
            "get_simple_data_table" -> {
                val ch = channels.find { it["stream_id"] == q["stream_id"] }
                mapOf("epg_listings" to (ch?.let { c -> schedule(c, now).map { listing(c, it, now, true) } } ?: emptyList()))
            }
            else -> emptyList<Any>()
        }
        StubHttp.sendJson(ex, answer)
    }

    private fun categories(key: String) = list(key).map { it + ("parent_id" to 0) }

    private fun vodInfo(m: Map<String, Any?>) = mapOf(
        "info" to mapOf("name" to m["name"], "movie_image" to m["stream_icon"], "rating" to m["rating"]) + (m["info"] as Map<String, Any?>),
        "movie_data" to mapOf("stream_id" to m["stream_id"], "name" to m["name"], "container_extension" to m["container_extension"], "category_id" to m["category_id"]),
    )

    private fun seriesInfo(s: Map<String, Any?>): Map<String, Any?> {
        val seasons = s["seasons"] as List<Map<String, Any?>>
        return mapOf(
            "info" to mapOf("name" to s["name"], "plot" to s["plot"], "cover" to s["cover"], "genre" to s["genre"], "releaseDate" to s["releaseDate"], "rating" to s["rating"]),
            "seasons" to seasons.map { se ->
                val n = se["season"].toString()
                mapOf("season_number" to n.toInt(), "name" to "Season $n", "episode_count" to (se["episodes"] as List<*>).size, "cover" to s["cover"])
            },
            "episodes" to seasons.associate { se ->
                val n = se["season"].toString()
                n to (se["episodes"] as List<Map<String, Any?>>).mapIndexed { i, e ->
                    mapOf(
                        "id" to e["id"], "episode_num" to (i + 1).toString(), "title" to e["title"],
                        "container_extension" to (e["container_extension"] ?: "mp4"), "season" to n,
                        "info" to mapOf("plot" to e["plot"], "duration" to e["duration"]),
                    )
                }
            },
        )
    }

    // ---- EPG: the channel's programmes laid back to back (the list repeats) from the current
    // hour minus epg_hours_back until a few hours past now.

    private class Prog(val index: Int, val title: String, val desc: String, val start: Long, val end: Long)

    private fun schedule(ch: Map<String, Any?>, now: Long): List<Prog> {
        val progs = (ch["programmes"] as? List<Map<String, Any?>>).orEmpty()
        val out = ArrayList<Prog>()
        if (progs.isEmpty()) return out
        var t = now / 3600 * 3600 - ((data["epg_hours_back"] as? Long) ?: 3L) * 3600
        while (t < now + 4 * 3600) {
            val p = progs[out.size % progs.size]
            val len = ((p["minutes"] as Long).coerceAtLeast(1)) * 60
            out += Prog(out.size, p["title"].toString(), p["desc"]?.toString().orEmpty(), t, t + len)
            t += len
        }
        return out
    }

    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray(Charsets.UTF_8))

    private fun utc(pattern: String) = SimpleDateFormat(pattern).apply { timeZone = TimeZone.getTimeZone("UTC") }

    private fun listing(ch: Map<String, Any?>, p: Prog, now: Long, full: Boolean): Map<String, Any?> {
        val f = utc("yyyy-MM-dd HH:mm:ss")
        val m = mapOf(
            "id" to "${ch["stream_id"]}${p.index + 1000}", "epg_id" to ch["stream_id"],
            "title" to b64(p.title), "description" to b64(p.desc), "lang" to "en",
            "start" to f.format(Date(p.start * 1000)), "end" to f.format(Date(p.end * 1000)),
            "channel_id" to ch["epg_channel_id"],
            "start_timestamp" to p.start.toString(), "stop_timestamp" to p.end.toString(),
        )
        if (!full) return m
        val archive = ch["tv_archive"] == "1" && p.end <= now
        return m + mapOf("now_playing" to (if (p.start <= now && now < p.end) 1 else 0), "has_archive" to (if (archive) 1 else 0))
    }

    // ---- xmltv.php

    private fun xmltv(ex: HttpExchange, q: Map<String, String>) {
        if (!loggedIn(q)) return StubHttp.sendText(ex, 401, "text/plain", "bad login")
        val now = System.currentTimeMillis() / 1000
        val f = utc("yyyyMMddHHmmss")
        fun esc(s: Any?) = s.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        val sb = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"stub\">\n")
        for (c in channels) {
            sb.append("  <channel id=\"${esc(c["epg_channel_id"])}\"><display-name>${esc(c["name"])}</display-name></channel>\n")
        }
        for (c in channels) for (p in schedule(c, now)) {
            sb.append("  <programme start=\"${f.format(Date(p.start * 1000))} +0000\" stop=\"${f.format(Date(p.end * 1000))} +0000\" channel=\"${esc(c["epg_channel_id"])}\">")
            sb.append("<title>${esc(p.title)}</title><desc>${esc(p.desc)}</desc></programme>\n")
        }
        sb.append("</tv>\n")
        StubHttp.sendText(ex, 200, "application/xml", sb.toString())
    }

    // ---- streams: /live/U/P/ID.ts|m3u8, /movie/U/P/ID.EXT, /series/U/P/ID.EXT,
    // /timeshift/U/P/MINUTES/yyyy-MM-dd:HH-mm/ID.ts

    private fun stream(ex: HttpExchange, parts: List<String>) {
        val kind = parts.firstOrNull()
        val size = if (kind == "timeshift") 6 else 4
        if (kind !in setOf("live", "movie", "series", "timeshift") || parts.size != size) {
            return StubHttp.sendText(ex, 404, "text/plain", "not found")
        }
        if (account(parts[1], parts[2]) == null) return StubHttp.sendText(ex, 401, "text/plain", "bad login")
        val file = parts.last()
        val id = file.substringBeforeLast('.')
        val ext = file.substringAfterLast('.', "")
        // For timeshift, the duration only has to parse as a number and the start time in parts[4]
        // is never read. Every archive request for an archived channel therefore gets the same
        // bytes, whereas a real provider plays the recording from the requested start.
        val known = when (kind) {
            "live" -> channels.any { it["stream_id"] == id }
            "movie" -> movies.any { it["stream_id"] == id }
            "series" -> id in episodeIds
            else -> channels.any { it["stream_id"] == id && it["tv_archive"] == "1" } && parts[3].toIntOrNull() != null
        }
        if (!known) return StubHttp.sendText(ex, 404, "text/plain", "unknown stream")
        // A live .m3u8 gets a fixed playlist of one ten-second segment named after the id, and the
        // segment list never grows. A real live HLS playlist keeps adding segments as the
        // broadcast goes on.
        if (kind == "live" && ext == "m3u8") {
            val m3u8 = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:10.0,\n$id.ts\n"
            return StubHttp.sendText(ex, 200, "application/vnd.apple.mpegurl", m3u8)
        }
        StubHttp.send(ex, 200, "video/mp2t", TS_BYTES)
    }

    companion object {
        /** 32 MPEG-TS null packets (188 bytes each, sync byte 0x47, PID 0x1FFF): ~6 KB of stream. */
        val TS_BYTES: ByteArray = ByteArray(188 * 32) { i ->
            when (i % 188) { 0 -> 0x47; 1 -> 0x1F; 2 -> 0xFF; 3 -> 0x10; else -> 0xFF }.toByte()
        }
    }
}
