/*
 * Fetches a channel's now/next entries off the main thread, preferring Xtream's short EPG, else
 * XMLTV, all shifted by the configured offset.
 */
package com.velvolin.iptv.core

import android.content.Context
import com.velvolin.iptv.core.xtream.Xtream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** "Now/Next" for one channel (≤2 programmes, time-shifted). Empty when unknown. */
suspend fun shortEpg(ctx: Context, epgId: String, streamId: String): List<Catalog.EpgEntry> = withContext(Dispatchers.IO) {
    val shift = EpgTime.offsetMs(ctx)
    // Without stored credentials neither source is tried, so the result is empty.
    val c = Catalog.creds(ctx) ?: return@withContext emptyList()
    // Any request or mapping failure yields an empty list, which triggers the XMLTV fallback.
    val xc = runCatching {
        Xtream.api(Catalog.epgHost(ctx, c)).shortEpg(c.user, c.pass, streamId).epg_listings.orEmpty().map { Catalog.shifted(Catalog.epgEntry(it), shift) }
    }.getOrDefault(emptyList())
    if (xc.isNotEmpty()) return@withContext xc
    // Fall back to the XMLTV guide when the Xtream short EPG has nothing
    if (!Xmltv.ensureLoaded(ctx)) return@withContext emptyList()
    val now = System.currentTimeMillis()
    // Comparing shifted end times keeps the programme currently airing, and only the two earliest
    // remaining starts are returned.
    Xmltv.programmes(epgId).map { Catalog.shifted(it, shift) }.filter { it.endMs > now }.sortedBy { it.startMs }.take(2)
}
