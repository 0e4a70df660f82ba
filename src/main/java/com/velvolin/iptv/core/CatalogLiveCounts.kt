/*
 * Counts live channels per category id from the full channel cache. It fills that cache through
 * ensureLive first and keeps non-empty results.
 */
package com.velvolin.iptv.core

import android.content.Context

import com.velvolin.iptv.core.Catalog.ensureLive
import com.velvolin.iptv.core.Catalog.liveAllCache
import com.velvolin.iptv.core.Catalog.liveCountCache

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun liveCounts(ctx: Context): Map<String, Int> = withContext(Dispatchers.IO) {
    liveCountCache?.let { return@withContext it }
    ensureLive(ctx)
    val counts = (liveAllCache ?: emptyList()).groupingBy { it.categoryId }.eachCount()
    // An empty map is never stored, so a later call recounts.
    if (counts.isNotEmpty()) liveCountCache = counts
    counts
}
