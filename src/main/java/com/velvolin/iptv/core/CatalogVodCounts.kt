/*
 * Counts movies per category id by fetching the full movie list once and grouping it. A non-empty
 * map is kept in vodCountCache, and failures yield an uncached empty map.
 */
package com.velvolin.iptv.core

import android.content.Context
import com.velvolin.iptv.core.xtream.Xtream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Movie counts per category id. */
suspend fun Catalog.vodCounts(ctx: Context): Map<String, Int> = withContext(Dispatchers.IO) {
    vodCountCache ?: run {
        val c = creds(ctx) ?: return@withContext emptyMap()
        val counts = runCatching {
            // Movies with no category id are counted under the empty-string key.
            Xtream.api(c.host).vodStreams(c.user, c.pass, null).groupingBy { it.category_id ?: "" }.eachCount()
        }.getOrDefault(emptyMap())
        if (counts.isNotEmpty()) vodCountCache = counts
        counts
    }
}
