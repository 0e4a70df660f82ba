/*
 * The provider's XMLTV guide (xmltv.php), loaded once per playlist and kept in memory by channel,
 * as the fallback when the player API has no EPG for a channel.
 */
package com.velvolin.iptv.core

import android.content.Context
import android.util.Xml
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser

/**
 * ensureLoaded downloads and parses the guide and swaps in the new map. programmes only reads
 * whichever map is current and never touches the network.
 */
object Xmltv {
    private val client = OkHttpClient.Builder().dns(Net.resilientDns).readTimeout(60, TimeUnit.SECONDS).build()
    /**
     * The key is the full request URL, credentials included, so a different host or account
     * triggers a fresh download. Both fields are volatile so other threads see each new value.
     */
    @Volatile private var loadedFor: String? = null
    @Volatile private var byChannel: Map<String, List<Catalog.EpgEntry>> = emptyMap()

    /** True when the guide of the active playlist is in memory (fetching it if needed). */
    suspend fun ensureLoaded(ctx: Context): Boolean = withContext(Dispatchers.IO) {
        val c = Catalog.creds(ctx) ?: return@withContext false
        val url = (Catalog.epgHost(ctx, c) + "/xmltv.php").toHttpUrl().newBuilder()
            .addQueryParameter("username", c.user).addQueryParameter("password", c.pass).build()
        // The same URL as the last successful load returns at once without fetching.
        if (loadedFor == url.toString()) return@withContext true
        // A network error, a non-success status or a parse exception all end in false, and the
        // guide loaded before stays in place.
        val parsed = runCatching {
            client.newCall(Request.Builder().url(url).build()).execute().use { r ->
                if (!r.isSuccessful) null else parse(r.body!!.charStream())
            }
        }.getOrNull() ?: return@withContext false
        // The map is stored before loadedFor, so a matching loadedFor always has its own map
        // already in place.
        byChannel = parsed
        loadedFor = url.toString()
        true
    }

    /**
     * An unknown or never-loaded id gives an empty list.
     */
    fun programmes(epgId: String): List<Catalog.EpgEntry> = byChannel[epgId].orEmpty()

    private fun parse(reader: java.io.Reader): Map<String, List<Catalog.EpgEntry>> {
        // Times are 14 digits followed by a space and a numeric offset such as +0200. A missing or
        // unreadable time becomes 0.
        val fmt = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
        val out = HashMap<String, MutableList<Catalog.EpgEntry>>()
        val xp = Xml.newPullParser().apply { setInput(reader) }
        // These fields carry state across events: a programme start tag resets them, title and
        // desc fill them in, and the programme end tag emits one entry.
        var channel = ""; var start = 0L; var stop = 0L; var title = ""; var desc = ""
        while (xp.next() != XmlPullParser.END_DOCUMENT) {
            if (xp.eventType == XmlPullParser.START_TAG) when (xp.name) {
                "programme" -> {
                    channel = xp.getAttributeValue(null, "channel").orEmpty()
                    // runCatching covers both a missing attribute (null passed to parse) and text
                    // that does not match the pattern.
                    start = runCatching { fmt.parse(xp.getAttributeValue(null, "start"))!!.time }.getOrDefault(0L)
                    stop = runCatching { fmt.parse(xp.getAttributeValue(null, "stop"))!!.time }.getOrDefault(0L)
                    title = ""; desc = ""
                }
                "title" -> title = xp.nextText()
                "desc" -> desc = xp.nextText()
            } else if (xp.eventType == XmlPullParser.END_TAG && xp.name == "programme") {
                // Entries are appended in document order for their channel and are not sorted.
                out.getOrPut(channel) { mutableListOf() }.add(Catalog.EpgEntry(title, desc, start, stop))
            }
        }
        return out
    }
}
