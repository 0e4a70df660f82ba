/*
 * Fetches categories and items for live channels, movies and series from the Xtream API in a fixed
 * order and maps the raw records into Catalog models. The models go into Catalog's shared caches
 * and, when a playlist key exists, into CatalogStore snapshots. Each of the three blocks follows
 * the same steps: report progress, run two retried fetches, then write the results only if
 * something came back. One timestamp taken at the start stamps every snapshot and the saved-at
 * preference.
 */
package com.velvolin.iptv.core

import android.content.Context
import com.velvolin.iptv.core.xtream.XtCategory
import com.velvolin.iptv.core.xtream.XtLiveStream
import com.velvolin.iptv.core.xtream.XtSeries
import com.velvolin.iptv.core.xtream.XtVodStream

/**
 * Pull every live, VOD and series category + stream from the Xtream
 * server into [Catalog]'s in-memory caches AND persist them to disk via
 * [CatalogStore] stamped with the current playlist key. Returns true
 * when ANY of the three types came back with data — partial success is
 * fine. Returns false right away when there are no credentials.
 *
 * Each type is wrapped in `runCatching` so a failure on one type doesn't
 * cascade into losing the rest.
 */
suspend fun Catalog.syncAllBody(
    ctx: Context,
    onProgress: (label: String, current: Int, total: Int) -> Unit,
): Boolean {
    // Missing credentials exit before any progress callback fires.
    val c = Catalog.creds(ctx) ?: return false
    // A null key still lets the caches update but skips every disk save below.
    val key = Catalog.playlistKey(ctx)
    // Taken once, so all three snapshots and the saved-at stamp share the same time.
    val now = System.currentTimeMillis()
    var anyOk = false
    // Progress is reported before the fetch, so a type that then fails still counts as a step
    // shown.
    onProgress("Live TV", 1, 3)
    runCatching {
        // Records without a category_id are dropped, and a missing name becomes "—".
        val cats = Catalog.retryIo { liveCategoriesList(c) }
            .mapNotNull { x -> x.category_id?.let { Catalog.Category(it, x.category_name ?: "—") } }
        val streams = Catalog.retryIo { liveStreamsList(c, null) }
            .mapNotNull { x ->
                x.stream_id?.let {
                    // Archive support is true only for the exact string "1".
                    Catalog.Channel(it, x.name ?: "—", x.stream_icon, x.epg_channel_id, x.tv_archive == "1", x.category_id)
                }
            }
        // Caches are assigned only after both fetches succeed, so if the stream call throws, the
        // fetched categories are discarded too. Empty results leave the previous caches untouched.
        if (cats.isNotEmpty() || streams.isNotEmpty()) {
            Catalog.liveCatsCache = cats
            Catalog.liveAllCache = streams
            if (key != null) CatalogStore.save(ctx, key, CatalogStore.LiveSnapshot(now, cats, streams))
            anyOk = true
        }
    }
    onProgress("Movies", 2, 3)
    runCatching {
        val cats = Catalog.retryIo { vodCategories(c) }
            .mapNotNull { x -> x.category_id?.let { Catalog.Category(it, x.category_name ?: "—") } }
        val movies = Catalog.retryIo { vodStreams(c) }
            .mapNotNull { x ->
                x.stream_id?.let {
                    Catalog.Movie(
                        it, x.name ?: "—", x.stream_icon, x.container_extension,
                        x.rating, x.added?.toLongOrNull() ?: 0L, x.category_id,
                    )
                }
            }
        if (cats.isNotEmpty() || movies.isNotEmpty()) {
            Catalog.vodCatsCache = cats
            // The full movie list sits under the "__all__" entry of the per-category map.
            Catalog.vodStreamCache["__all__"] = movies
            if (key != null) CatalogStore.saveVod(ctx, key, CatalogStore.VodSnapshot(now, cats, movies))
            anyOk = true
        }
    }
    onProgress("Series", 3, 3)
    runCatching {
        val cats = Catalog.retryIo { seriesCategories(c) }
            .mapNotNull { x -> x.category_id?.let { Catalog.Category(it, x.category_name ?: "—") } }
        val series = Catalog.retryIo { series(c) }
            .mapNotNull { x ->
                x.series_id?.let {
                    Catalog.Show(
                        it, x.name ?: "—", x.cover, x.plot, x.rating,
                        x.last_modified?.toLongOrNull() ?: 0L, x.category_id,
                    )
                }
            }
        if (cats.isNotEmpty() || series.isNotEmpty()) {
            Catalog.seriesCatsCache = cats
            Catalog.seriesStreamCache["__all__"] = series
            if (key != null) CatalogStore.saveSeries(ctx, key, CatalogStore.SeriesSnapshot(now, cats, series))
            anyOk = true
        }
    }
    // The saved-at time moves only when at least one type was written.
    if (anyOk) Prefs.setCatalogSavedAt(ctx, now)
    return anyOk
}
