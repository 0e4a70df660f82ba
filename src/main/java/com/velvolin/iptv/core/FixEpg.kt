package com.velvolin.iptv.core

import android.content.Context
import com.velvolin.iptv.core.xtream.Xtream

/**
 * Tries the account host and the hosts from the device API for short_epg until one
 * returns listings, then saves it as the EPG host. Returns the working host, or null.
 */
internal suspend fun fixEpg(ctx: Context, sampleStreamId: String): String? {
    val c = Catalog.creds(ctx) ?: return null
    if (sampleStreamId.isBlank()) return null
    val candidates = linkedSetOf(c.host)
    runCatching { Net.device.hosts().body()?.hosts?.forEach { it.url?.let { u -> candidates.add(u) } } }
    for (host in candidates.take(8)) {
        val listings = runCatching {
            Xtream.api(host).shortEpg(c.user, c.pass, sampleStreamId).epg_listings
        }.getOrNull()
        if (!listings.isNullOrEmpty()) {
            Prefs.setEpgHost(ctx, host)
            return host
        }
    }
    return null
}
