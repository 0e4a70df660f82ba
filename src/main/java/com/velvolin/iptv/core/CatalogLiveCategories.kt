/*
 * Returns live categories on the IO dispatcher. It serves the shared cache when one is set and
 * otherwise fetches with retries, and every path passes through hideFilter.
 */
package com.velvolin.iptv.core

import android.content.Context

import com.velvolin.iptv.core.Catalog.Category
import com.velvolin.iptv.core.Catalog.creds
import com.velvolin.iptv.core.Catalog.hideFilter
import com.velvolin.iptv.core.Catalog.liveCatsCache
import com.velvolin.iptv.core.Catalog.retryIo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ── Live ────────────────────────────────────────────────────────────────────

suspend fun liveCategories(ctx: Context, includeHidden: Boolean = true): List<Category> = withContext(Dispatchers.IO) {
    liveCatsCache?.let { return@withContext hideFilter(ctx, it, "live", includeHidden) }
    val creds = creds(ctx) ?: return@withContext emptyList()
    // Any failure that remains after retrying gives an empty list instead of throwing.
    val raw = runCatching { retryIo { liveCategoriesList(creds) } }.getOrDefault(emptyList())
    val cats = raw.mapNotNull { c -> c.category_id?.let { Category(it, c.category_name ?: "—") } }
    // Categories without an id are dropped. An empty result is not cached, so the next call
    // fetches again.
    if (cats.isNotEmpty()) liveCatsCache = cats
    hideFilter(ctx, cats, "live", includeHidden)
}
