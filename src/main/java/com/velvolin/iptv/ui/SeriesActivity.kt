/*
 * Series: the catalogue of MediaActivity; a series opens SeriesDetailActivity, a recently viewed
 * episode plays again.
 */
package com.velvolin.iptv.ui

import android.content.Intent
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.Library

/**
 * "ep" is the kind SeriesDetailActivity records episodes under, so recent items here are episodes,
 * not whole series.
 */
class SeriesActivity : MediaActivity("series", "ep", R.string.series, R.string.no_series_here) {
    override suspend fun categories() = Catalog.seriesCategories(this, includeHidden = false)
    /**
     * Series with no category are counted under the key "". Three series in "5" and one without a
     * category give {"5": 3, "": 1}.
     */
    override suspend fun counts() = Catalog.series(this, null).groupingBy { it.categoryId ?: "" }.eachCount()
    override suspend fun posters(categoryId: String) = Catalog.series(this, categoryId).map { s ->
        Poster(s.name, s.cover) {
            startActivity(Intent(this, SeriesDetailActivity::class.java).putExtra("series_id", s.seriesId)
                .putExtra("name", s.name).putExtra("cover", s.cover).putExtra("plot", s.plot))
        }
    }
    /**
     * A recent episode plays straight away, without opening the detail page. If streamUrl returns
     * null, nothing happens.
     */
    override fun openRecent(item: Library.Item) {
        Playback.play(this, Catalog.streamUrl(this, "series", item.id, item.ext) ?: return, item.name)
    }
}
