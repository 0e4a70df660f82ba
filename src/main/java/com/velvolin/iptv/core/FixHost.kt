package com.velvolin.iptv.core

import android.content.Context
import kotlinx.coroutines.coroutineScope

/**
 * Recover from a dead/blocked host WITHOUT re-importing: probe candidate
 * Xtream hosts (device host pool + current), persist the best live one to the
 * stored playlist and clear the catalog caches. Returns the fixed host, or null.
 */
suspend fun fixHost(ctx: Context): String? {
    val dto = PlaylistStore.get(ctx) ?: return null
    val user = dto.username ?: return null
    val pass = dto.password ?: return null
    // Collect candidate Xtream hosts to probe (device host pool + current).
    val candidates = linkedSetOf<String>()
    runCatching {
        Net.device.hosts().body()?.hosts?.forEach { h ->            // HostDto.url is nullable
            h.url?.let { candidates += it }
        }
    }
    dto.host?.takeIf { it.isNotBlank() }?.let { candidates += it }
    if (candidates.isEmpty()) return null
    val best = coroutineScope { scoreCandidates(candidates, user, pass) }
        .filter { it.live }
        .maxWithOrNull(
            // Prefer hosts with more working sections, then the faster one.
            compareBy<Catalog.HostScore> { (if (it.vod) 1 else 0) + (if (it.series) 1 else 0) }
                .thenByDescending { it.ms }
        ) ?: return null
    val exp = PlaylistStore.expiresAt(ctx)
    PlaylistStore.save(ctx, dto.copy(host = best.host), exp)
    Playlists.addFromDto(ctx, dto.copy(host = best.host), exp)
    Catalog.clearCaches()
    return best.host
}
