/*
 * Returns movies for one category, or all when null, sorted by sortMedia on name and added time. A
 * cached full list is filtered in memory first, then the per-key cache is tried, and only then the
 * server, with retry.
 */
package com.velvolin.iptv.core

import android.content.Context
import com.velvolin.iptv.core.Catalog.Movie
import com.velvolin.iptv.core.xtream.Xtream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Movies of a category (all when null); a cached full list is sliced in memory. */
suspend fun Catalog.vodStreams(categoryId: String?, ctx: Context): List<Movie> = withContext(Dispatchers.IO) {
    val key = categoryId ?: "__all__"
    vodStreamCache["__all__"]?.takeIf { key != "__all__" }?.let {
        return@withContext sortMedia(ctx, it.filter { m -> m.categoryId == categoryId }, { it.name }, { it.added })
    }
    vodStreamCache[key]?.let { return@withContext sortMedia(ctx, it, { it.name }, { it.added }) }
    val c = creds(ctx) ?: return@withContext emptyList()
    val movies = runCatching { retryIo { Xtream.api(c.host).vodStreams(c.user, c.pass, categoryId) } }
        .getOrDefault(emptyList())
        .mapNotNull { s ->
            val id = s.stream_id ?: return@mapNotNull null
            // Missing or non-numeric added values become 0.
            Movie(id, s.name ?: "", s.stream_icon, s.container_extension, s.rating,
                s.added?.toLongOrNull() ?: 0L, s.category_id)
        }
    // Only the full list is persisted; empty results, including failed fetches, stay uncached.
    if (movies.isNotEmpty()) { vodStreamCache[key] = movies; if (key == "__all__") persistVod(ctx, movies) }
    sortMedia(ctx, movies, { it.name }, { it.added })
}
