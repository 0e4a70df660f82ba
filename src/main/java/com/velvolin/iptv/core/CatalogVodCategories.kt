/*
 * Returns movie categories from the Xtream server, caching a non-empty list in vodCatsCache. Both
 * cached and freshly fetched lists go through hideFilter for the "vod" section, so the
 * hidden-category setting applies on every call.
 */
package com.velvolin.iptv.core

import android.content.Context
import com.velvolin.iptv.core.Catalog.Category
import com.velvolin.iptv.core.xtream.Xtream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Movie categories; a non-empty result is cached. */
suspend fun Catalog.vodCategories(ctx: Context, includeHidden: Boolean): List<Category> = withContext(Dispatchers.IO) {
    vodCatsCache?.let { hideFilter(ctx, it, "vod", includeHidden) } ?: run {
        val c = creds(ctx) ?: return@withContext emptyList()
        val cats = Xtream.api(c.host).vodCategories(c.user, c.pass).mapNotNull { d -> d.category_id?.let { Category(it, d.category_name ?: "") } }
        // An empty result stays uncached, so the next call fetches again.
        if (cats.isNotEmpty()) vodCatsCache = cats
        hideFilter(ctx, cats, "vod", includeHidden)
    }
}
