/*
 * Groups the account's archive-enabled live streams by category id, and reuses
 * Catalog.archiveCache when it is set.
 */
package com.velvolin.iptv.core

import android.content.Context
import com.velvolin.iptv.core.xtream.XtLiveStream
import com.velvolin.iptv.core.xtream.Xtream

internal suspend fun archiveMap(ctx: Context): Map<String, List<Catalog.Channel>> {
    Catalog.archiveCache?.let { return it }
    val c = Catalog.creds(ctx) ?: return emptyMap()
    // If the fetch fails, this yields an empty list rather than throwing an exception.
    val streams: List<XtLiveStream> = runCatching { Xtream.api(c.host).liveStreams(c.user, c.pass, null) }.getOrDefault(emptyList())
    val map = streams.filter { it.tv_archive == "1" }
        .groupBy { it.category_id.orEmpty() }
        .mapValues { (_, list) ->
            list.mapNotNull {
                // Streams without an id are dropped.
                it.stream_id?.let { id -> Catalog.Channel(id, it.name.orEmpty(), it.stream_icon, it.epg_channel_id, true) }
            }
        }
    // Empty results are not cached, so a later call fetches again.
    if (map.isNotEmpty()) Catalog.archiveCache = map
    return map
}
