package com.velvolin.iptv.core

import com.velvolin.iptv.core.xtream.Xtream

/**
 * Probes a single candidate host: a host only counts as VIABLE if it answers
 * with REAL live categories from the probe API (Xtream.probeApi) — never
 * just a reachable/empty server. Measures response time for ranking.
 */
suspend fun probeHost(host: String, user: String, pass: String): Catalog.HostScore {
    val t0 = System.currentTimeMillis()
    fun ms() = System.currentTimeMillis() - t0
    val api = Xtream.probeApi(host)
    // Viability requires REAL data, not just a reachable/empty server:
    val live = runCatching { api.liveCategories(user, pass).isNotEmpty() }.getOrDefault(false)
    if (!live) return Catalog.HostScore(host, false, false, false, Long.MAX_VALUE)
    val vod    = runCatching { api.vodCategories(user, pass).isNotEmpty() }.getOrDefault(false)
    val series = runCatching { api.seriesCategories(user, pass).isNotEmpty() }.getOrDefault(false)
    return Catalog.HostScore(host, true, vod, series, ms())
}
