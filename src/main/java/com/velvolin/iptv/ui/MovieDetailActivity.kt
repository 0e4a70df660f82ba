/*
 * A movie's page: title, meta (rating, year, genre, duration), plot and backdrop from the
 * provider's vod info; Play records the movie in the watch history and plays it.
 */
package com.velvolin.iptv.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import coil.load
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.Library
import com.velvolin.iptv.core.vodStreams
import com.velvolin.iptv.databinding.ActivityMovieDetailBinding
import kotlinx.coroutines.launch

class MovieDetailActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val b = ActivityMovieDetailBinding.inflate(layoutInflater)
        setContentView(b.root)
        // Without a stream id there is nothing to load or play, so the screen closes.
        val id = intent.getStringExtra("stream_id") ?: return finish()
        var name = intent.getStringExtra("name")
        var icon = intent.getStringExtra("icon")
        var ext = intent.getStringExtra("ext")
        b.title.text = name
        b.btnBack.setOnClickListener { finish() }
        // Play stays off until the coroutine below has had the chance to fill in the name and
        // extension.
        b.btnPlay.isEnabled = false
        b.btnPlay.setOnClickListener {
            // The movie is recorded in the history first; if no stream address can be built, the
            // click stops after that.
            Library.record(this, "movie", id, name.orEmpty(), icon)
            Playback.play(this, Catalog.streamUrl(this, "movie", id, ext) ?: return@setOnClickListener, name.orEmpty())
        }
        lifecycleScope.launch {
            // Opened without the list's data (history, search): take it from the movie list.
            if (name == null || ext == null) Catalog.vodStreams(null, this@MovieDetailActivity).find { it.streamId == id }?.let {
                // The name and icon from the intent are kept, but the extension always comes from
                // the list entry that was found.
                name = name ?: it.name; icon = icon ?: it.icon; ext = it.ext
            }
            val info = Catalog.vodInfo(this@MovieDetailActivity, id)?.info
            b.title.text = name
            // The pieces that are present and not blank are joined; for example, rating 7.5,
            // released 2019-05-01 and genre Drama give "★ 7.5  ·  2019  ·  Drama".
            b.meta.text = listOfNotNull((info?.rating ?: intent.getStringExtra("rating"))?.let { "★ $it" },
                info?.releasedate?.take(4), info?.genre, info?.duration).filter { it.isNotBlank() }.joinToString("  ·  ")
            b.plot.text = info?.plot
            // The first backdrop is used, then the movie image, then the icon passed in.
            b.backdrop.load(info?.backdrop_path?.firstOrNull() ?: info?.movie_image ?: icon)
            b.loading.isVisible = false
            b.btnPlay.isEnabled = true
        }
    }
}
