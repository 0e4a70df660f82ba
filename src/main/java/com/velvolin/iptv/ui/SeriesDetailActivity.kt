/*
 * A series' page: cover, title and plot, a season picker and that season's episodes; choosing an
 * episode records it in the watch history and plays it.
 */
package com.velvolin.iptv.ui

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.Library
import com.velvolin.iptv.core.episodes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SeriesDetailActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series_detail)
        // With no series_id the screen closes at once.
        val id = intent.getStringExtra("series_id") ?: return finish()
        val name = intent.getStringExtra("name")
        val cover = intent.getStringExtra("cover")
        val plot = findViewById<TextView>(R.id.plot)
        plot.text = intent.getStringExtra("plot")
        val rows = RowAdapter<Catalog.Episode>(R.layout.item_episode) { v, ep ->
            (v as TextView).text = "${ep.episode}. ${ep.title}"
            v.setOnClickListener {
                // With name "Show", season 2, episode 5 and title "Pilot", the label is "Show S2E5
                // Pilot". It is both the history entry and the player title.
                val label = "$name S${ep.season}E${ep.episode} ${ep.title}"
                // The episode is recorded before the URL is built, so it enters the history even
                // when streamUrl returns null and nothing plays.
                Library.record(this, "ep", ep.id, label, cover, ep.ext)
                Playback.play(this, Catalog.streamUrl(this, "series", ep.id, ep.ext) ?: return@setOnClickListener, label)
            }
        }
        findViewById<RecyclerView>(R.id.rv_episodes).adapter = rows
        lifecycleScope.launch {
            findViewById<TextView>(R.id.title).text = name
            findViewById<ImageView>(R.id.cover).load(cover) { error(R.drawable.ic_series) }
            // Episodes load on the IO dispatcher. Any failure becomes an empty list, which leaves
            // both the spinner and the episode list empty.
            val eps = runCatching { withContext(Dispatchers.IO) { episodes(this@SeriesDetailActivity, id) } }.getOrDefault(emptyList())
            // Seasons keep their first-appearance order. A spinner position is an index into this
            // list, so both must come from the same eps.
            val seasons = eps.map { it.season }.distinct()
            findViewById<Spinner>(R.id.season_spinner).apply {
                adapter = ArrayAdapter(context, R.layout.item_spinner, seasons.map { getString(R.string.season_n, it) })
                onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, rowId: Long) {
                        // Replaces the episode rows with those of the chosen season only.
                        rows.items = eps.filter { it.season == seasons[pos] }
                    }
                    override fun onNothingSelected(p: AdapterView<*>?) {}
                }
            }
        }
    }
}
