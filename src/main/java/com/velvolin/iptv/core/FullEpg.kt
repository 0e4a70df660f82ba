package com.velvolin.iptv.core

import android.content.Context
import com.velvolin.iptv.core.xtream.Xtream

/** On-demand FULL EPG for one channel (detail view): Xtream API on the EPG
 *  host, falling back to XMLTV, all shifted by the persisted offset. */
suspend fun fullEpg(ctx: Context, epgId: String, streamId: String): List<Catalog.EpgEntry> {
    val off  = EpgTime.offsetMs(ctx)
    val creds = Catalog.creds(ctx) ?: return emptyList()
    val fromApi = runCatching {
        val host = Catalog.epgHost(ctx, creds)
        Xtream.api(host).fullEpg(creds.user, creds.pass, streamId).epg_listings
            .orEmpty().map { Catalog.shifted(Catalog.epgEntry(it), off) }
    }.getOrDefault(emptyList())
    if (fromApi.isNotEmpty()) return fromApi
    // Fallback: matching programmes from XMLTV.
    return if (Xmltv.ensureLoaded(ctx)) {
        Xmltv.programmes(epgId).map { Catalog.shifted(it, off) }.sortedBy { it.startMs }
    } else emptyList()
}
