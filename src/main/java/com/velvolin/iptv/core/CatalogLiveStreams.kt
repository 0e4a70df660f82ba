/*
 * Returns live channels for a category. It looks first in the in-memory full list, then in the
 * per-category cache, then fetches from the network. The result is sorted by name when the
 * liveSort preference is "name".
 */
package com.velvolin.iptv.core

import android.content.Context

import com.velvolin.iptv.core.Catalog.Channel
import com.velvolin.iptv.core.Catalog.creds
import com.velvolin.iptv.core.Catalog.liveAllCache
import com.velvolin.iptv.core.Catalog.liveStreamCache
import com.velvolin.iptv.core.Catalog.retryIo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun liveStreams(categoryId: String?, ctx: Context): List<Channel> = withContext(Dispatchers.IO) {
    // When the full list is cached, any category is served by filtering it locally, so no
    // credentials are needed.
    val cached = liveAllCache?.let {
        if (categoryId == null || categoryId == "__all__") it
        else it.filter { ch -> ch.categoryId == categoryId }
    } ?: run {
        val creds = creds(ctx) ?: return@withContext emptyList()
        liveStreamCache[categoryId ?: "__all__"] ?: run {
            val raw = runCatching { retryIo { liveStreamsList(creds, categoryId) } }.getOrDefault(emptyList())
            val fetched = raw.mapNotNull { s ->
                s.stream_id?.let { Channel(it, s.name ?: "—", s.stream_icon, s.epg_channel_id, s.tv_archive == "1", s.category_id) }
            }
            if (fetched.isNotEmpty()) {
                liveStreamCache[categoryId ?: "__all__"] = fetched
                // Only a fetch for all categories fills liveAllCache. For example, a null
                // categoryId is keyed as "__all__" and fills both caches.
                if ((categoryId ?: "__all__") == "__all__") liveAllCache = fetched
            }
            fetched
        }
    }
    if (Prefs.liveSort(ctx) == "name") cached.sortedBy { it.name } else cached
}
