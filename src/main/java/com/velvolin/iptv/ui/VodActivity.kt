/*
 * Movies: the catalogue of MediaActivity; a movie opens MovieDetailActivity.
 */
package com.velvolin.iptv.ui

import android.content.Intent
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.Library
import com.velvolin.iptv.core.vodCategories
import com.velvolin.iptv.core.vodCounts
import com.velvolin.iptv.core.vodStreams

/**
 * Recent items of kind "movie" open the detail page instead of playing directly.
 */
class VodActivity : MediaActivity("vod", "movie", R.string.movies, R.string.no_movies_here) {
    override suspend fun categories() = Catalog.vodCategories(this, includeHidden = false)
    override suspend fun counts() = Catalog.vodCounts(this)
    override suspend fun posters(categoryId: String) =
        Catalog.vodStreams(categoryId, this).map { m -> Poster(m.name, m.icon) { open(m.streamId, m.name, m.icon, m.ext, m.rating) } }
    /**
     * A recent item passes null ext and rating, so the detail screen receives both extras as null.
     */
    override fun openRecent(item: Library.Item) = open(item.id, item.name, item.icon, null, null)

    /**
     * Used for both posters and recent items, so the two paths send MovieDetailActivity the same
     * set of extras.
     */
    private fun open(id: String, name: String, icon: String?, ext: String?, rating: String?) =
        startActivity(Intent(this, MovieDetailActivity::class.java).putExtra("stream_id", id).putExtra("name", name)
            .putExtra("icon", icon).putExtra("ext", ext).putExtra("rating", rating))
}
