/*
 * The catalogue of the active playlist: its models, the shared in-memory caches that the fetches
 * in the Catalog*.kt and Live*.kt files fill, and the host, refresh and account rules around them.
 */
package com.velvolin.iptv.core

import android.content.Context
import android.util.Base64
import com.velvolin.iptv.core.xtream.XtEpgListing
import com.velvolin.iptv.core.xtream.XtVodInfo
import com.velvolin.iptv.core.xtream.Xtream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object Catalog {
    data class Creds(val host: String, val user: String, val pass: String)
    data class Category(val id: String, val name: String)
    data class Channel(
        val streamId: String, val name: String, val icon: String?, val epgId: String?,
        val hasArchive: Boolean, val categoryId: String = "",
    )
    data class Movie(
        val streamId: String, val name: String, val icon: String?, val ext: String?,
        val rating: String?, val added: Long, val categoryId: String?,
    )
    data class Show(
        val seriesId: String, val name: String, val cover: String?, val plot: String?,
        val rating: String?, val lastModified: Long, val categoryId: String?,
    )
    data class Episode(val id: String, val title: String, val ext: String?, val season: Int, val episode: Int)
    data class EpgEntry(val title: String, val desc: String, val startMs: Long, val endMs: Long)
    data class HostScore(val host: String, val live: Boolean, val vod: Boolean, val series: Boolean, val ms: Long)
    enum class LineCheck { OK, BAD_CREDENTIALS, UNREACHABLE }

    @Volatile var liveCatsCache: List<Category>? = null
    @Volatile var liveAllCache: List<Channel>? = null
    @Volatile var liveCountCache: Map<String, Int>? = null
    val liveStreamCache = ConcurrentHashMap<String, List<Channel>>()
    @Volatile var vodCatsCache: List<Category>? = null
    @Volatile var vodCountCache: Map<String, Int>? = null
    val vodStreamCache = ConcurrentHashMap<String, List<Movie>>()
    @Volatile var seriesCatsCache: List<Category>? = null
    val seriesStreamCache = ConcurrentHashMap<String, List<Show>>()
    @Volatile var archiveCache: Map<String, List<Channel>>? = null

    private const val DAY_MS = 24 * 3_600_000L

    /** Login of the active playlist, or null when there is none or it is incomplete. */
    fun creds(ctx: Context): Creds? {
        val d = PlaylistStore.get(ctx) ?: return null
        val host = d.host?.takeIf { it.isNotBlank() } ?: return null
        return Creds(host.trimEnd('/'), d.username ?: return null, d.password ?: return null)
    }

    /** Names the on-disk snapshots of the active playlist. */
    fun playlistKey(ctx: Context): String? =
        creds(ctx)?.let { Integer.toHexString("${it.host}|${it.user}".hashCode()) }

    fun hideFilter(ctx: Context, cats: List<Category>, section: String, includeHidden: Boolean): List<Category> {
        if (includeHidden) return cats
        val hidden = Prefs.hidden(ctx, section)
        return cats.filterNot { it.id in hidden }
    }

    fun isLocked(ctx: Context, section: String, categoryId: String?): Boolean =
        !Prefs.parentalPin(ctx).isNullOrEmpty() && categoryId in Prefs.parentalCats(ctx, section)

    /** Runs [block], trying again after an I/O failure (3 tries in all). */
    suspend fun <T> retryIo(block: suspend () -> T): T {
        repeat(2) { attempt ->
            try { return block() } catch (e: IOException) { delay(400L * (attempt + 1)) }
        }
        return block()
    }

    /** Movies and series in the order of the sort preference (A–Z, latest first, or as served). */
    fun <T> sortMedia(ctx: Context, list: List<T>, name: (T) -> String, added: (T) -> Long): List<T> =
        when (Prefs.mediaSort(ctx)) {
            "az" -> list.sortedBy { name(it).lowercase() }
            "latest" -> list.sortedByDescending(added)
            else -> list
        }

    fun persistVod(ctx: Context, movies: List<Movie>) {
        val key = playlistKey(ctx) ?: return
        CatalogStore.saveVod(ctx, key, CatalogStore.VodSnapshot(System.currentTimeMillis(), vodCatsCache ?: emptyList(), movies))
    }

    fun epgHost(ctx: Context, c: Creds): String = Prefs.epgHost(ctx) ?: c.host

    /** Xtream sends EPG titles and descriptions base64-encoded, and times as epoch seconds. */
    fun epgEntry(l: XtEpgListing): EpgEntry {
        fun text(s: String?) = s.orEmpty().let { runCatching { String(Base64.decode(it, Base64.DEFAULT)) }.getOrDefault(it) }
        return EpgEntry(text(l.title), text(l.description),
            (l.start_timestamp?.toLongOrNull() ?: 0L) * 1000, (l.stop_timestamp?.toLongOrNull() ?: 0L) * 1000)
    }

    fun shifted(e: EpgEntry, shiftMs: Long) = e.copy(startMs = e.startMs + shiftMs, endMs = e.endMs + shiftMs)

    fun clearCaches() {
        liveCatsCache = null; liveAllCache = null; liveCountCache = null; liveStreamCache.clear()
        vodCatsCache = null; vodCountCache = null; vodStreamCache.clear()
        seriesCatsCache = null; seriesStreamCache.clear(); archiveCache = null
    }

    /** Drops the caches and the saved snapshots (all of them when no playlist is active). */
    fun invalidate(ctx: Context) {
        CatalogStore.clear(ctx, playlistKey(ctx))
        clearCaches()
        Prefs.setCatalogSavedAt(ctx, 0L)
    }

    fun hasAnyCache(ctx: Context): Boolean =
        !liveAllCache.isNullOrEmpty() || !vodStreamCache["__all__"].isNullOrEmpty() || !seriesStreamCache["__all__"].isNullOrEmpty()

    fun needsHost(ctx: Context): Boolean = PlaylistStore.get(ctx)?.host.isNullOrBlank()

    /** True when the current host no longer serves the login and another one was switched to. */
    suspend fun ensureBestHost(ctx: Context): Boolean {
        val c = creds(ctx) ?: return false
        if (probeHost(c.host, c.user, c.pass).live) return false
        return fixHost(ctx) != null
    }

    /** Syncs when nothing is cached, or when the auto-refresh period has passed. */
    suspend fun maybeRefresh(ctx: Context) {
        val days = Prefs.refreshDays(ctx)
        val stale = days > 0 && System.currentTimeMillis() - Prefs.catalogSavedAt(ctx) > days * DAY_MS
        if (stale || !hasAnyCache(ctx)) syncAll(ctx)
    }

    suspend fun syncAll(ctx: Context, onProgress: (String, Int, Int) -> Unit = { _, _, _ -> }): Boolean =
        withContext(Dispatchers.IO) { syncAllBody(ctx, onProgress) }

    /** The account's expiry as epoch milliseconds, or null when unknown or unlimited. */
    suspend fun accountExpiry(ctx: Context): Long? = withContext(Dispatchers.IO) {
        val c = creds(ctx) ?: return@withContext null
        runCatching { Xtream.api(c.host).userInfo(c.user, c.pass) }.getOrNull()?.user_info?.exp_date?.toLongOrNull()?.times(1000)
    }

    suspend fun ensureLive(ctx: Context) {
        if (liveAllCache == null) liveStreams(null, ctx)
    }

    suspend fun seriesCategories(ctx: Context, includeHidden: Boolean): List<Category> = withContext(Dispatchers.IO) {
        seriesCatsCache?.let { return@withContext hideFilter(ctx, it, "series", includeHidden) }
        val c = creds(ctx) ?: return@withContext emptyList()
        val cats = runCatching { retryIo { com.velvolin.iptv.core.seriesCategories(c) } }.getOrDefault(emptyList())
            .mapNotNull { d -> d.category_id?.let { Category(it, d.category_name ?: "") } }
        if (cats.isNotEmpty()) seriesCatsCache = cats
        hideFilter(ctx, cats, "series", includeHidden)
    }

    /** Series of a category (all when null); a cached full list is sliced in memory. */
    suspend fun series(ctx: Context, categoryId: String?): List<Show> = withContext(Dispatchers.IO) {
        val all = seriesStreamCache["__all__"]
        val shows = if (all != null) all.filter { categoryId == null || it.categoryId == categoryId } else {
            val c = creds(ctx) ?: return@withContext emptyList()
            val fetched = runCatching { retryIo { Xtream.api(c.host).series(c.user, c.pass, categoryId) } }
                .getOrDefault(emptyList())
                .mapNotNull { s ->
                    s.series_id?.let { Show(it, s.name ?: "", s.cover, s.plot, s.rating, s.last_modified?.toLongOrNull() ?: 0L, s.category_id) }
                }
            if (fetched.isNotEmpty() && categoryId == null) seriesStreamCache["__all__"] = fetched
            fetched
        }
        sortMedia(ctx, shows, { it.name }, { it.lastModified })
    }

    suspend fun vodInfo(ctx: Context, streamId: String): XtVodInfo? = withContext(Dispatchers.IO) {
        val c = creds(ctx) ?: return@withContext null
        runCatching { Xtream.api(c.host).vodInfo(c.user, c.pass, streamId) }.getOrNull()
    }

    /** The provider's stream address; live streams take the stream-format preference. */
    fun streamUrl(ctx: Context, kind: String, id: String, ext: String?): String? {
        val c = creds(ctx) ?: return null
        val e = if (kind == "live") when (Prefs.streamFormat(ctx)) { "m3u8" -> "m3u8"; "auto" -> null; else -> "ts" } else ext ?: "mp4"
        return "${c.host}/$kind/${c.user}/${c.pass}/$id" + (e?.let { ".$it" } ?: "")
    }

    /** Replays [durationMin] minutes of a channel's archive from [startMs] (provider's local time). */
    fun timeshiftUrl(ctx: Context, streamId: String, startMs: Long, durationMin: Long): String? {
        val c = creds(ctx) ?: return null
        val start = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).format(Date(startMs))
        return "${c.host}/timeshift/${c.user}/${c.pass}/$durationMin/$start/$streamId.ts"
    }
}
