/*
 * Restores the live, VOD and series caches from CatalogStore for the current playlist key. It does
 * nothing when there is no key.
 */
package com.velvolin.iptv.core

import android.content.Context

import com.velvolin.iptv.core.Catalog.liveAllCache
import com.velvolin.iptv.core.Catalog.liveCatsCache
import com.velvolin.iptv.core.Catalog.playlistKey
import com.velvolin.iptv.core.Catalog.seriesCatsCache
import com.velvolin.iptv.core.Catalog.seriesStreamCache
import com.velvolin.iptv.core.Catalog.vodCatsCache
import com.velvolin.iptv.core.Catalog.vodStreamCache

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadFromDisk(ctx: Context): Unit = withContext(Dispatchers.IO) {
    val key = playlistKey(ctx) ?: return@withContext
    // Each kind is restored on its own, and a null load leaves that cache as it was.
    CatalogStore.load(ctx, key)?.let { liveCatsCache = it.cats; liveAllCache = it.chans }
    // Movies and shows go under the "__all__" key, the key liveStreams uses for an unfiltered
    // list.
    CatalogStore.loadVod(ctx, key)?.let { vodCatsCache = it.cats; vodStreamCache["__all__"] = it.movies }
    CatalogStore.loadSeries(ctx, key)?.let { seriesCatsCache = it.cats; seriesStreamCache["__all__"] = it.shows }
}
