/*
 * Search: live channels, movies and series whose name holds the query (any case), each with its
 * kind; choosing one opens its screen.
 */
package com.velvolin.iptv.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.liveStreams
import com.velvolin.iptv.core.vodStreams
import kotlinx.coroutines.launch

/**
 * Hits from all three catalogues are built once into memory, and every keystroke filters that list
 * again, with no further loading.
 */
class SearchActivity : AppCompatActivity() {
    /** A searchable item: its name, its kind (string resource) and the screen that opens it. */
    private class Hit(val name: String, val kind: Int, val open: Intent)

    /**
     * Empty until the load in onCreate finishes, so a query typed before then matches nothing
     * until show() runs again.
     */
    private var all: List<Hit> = emptyList()
    private lateinit var input: EditText
    private lateinit var empty: TextView
    /**
     * Each bound row gets a click listener that starts the intent already prepared for its hit.
     */
    private val hits = RowAdapter<Hit>(R.layout.item_search) { v, h ->
        v.findViewById<TextView>(R.id.name).text = h.name
        // kind is a string resource id, so the Int overload of setText resolves it.
        v.findViewById<TextView>(R.id.kind).setText(h.kind)
        v.setOnClickListener { startActivity(h.open) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<RecyclerView>(R.id.rv).list(hits)
        empty = findViewById(R.id.empty)
        input = findViewById(R.id.et_search)
        // Every text change filters again. The direct call to show() right after it puts up the
        // hint before any data has loaded.
        input.doAfterTextChanged { show() }
        show()
        lifecycleScope.launch {
            val ctx = this@SearchActivity
            // Live channels come first, then movies, then series, and the filter keeps that order
            // in the results. Each source is called with a null category.
            all = liveStreams(null, ctx).map {
                Hit(it.name, R.string.live_tv, Intent(ctx, LiveActivity::class.java).putExtra("stream_id", it.streamId))
            } + Catalog.vodStreams(null, ctx).map {
                Hit(it.name, R.string.movies, Intent(ctx, MovieDetailActivity::class.java).putExtra("stream_id", it.streamId)
                    .putExtra("name", it.name).putExtra("icon", it.icon).putExtra("ext", it.ext).putExtra("rating", it.rating))
            } + Catalog.series(ctx, null).map {
                Hit(it.name, R.string.series, Intent(ctx, SeriesDetailActivity::class.java).putExtra("series_id", it.seriesId)
                    .putExtra("name", it.name).putExtra("cover", it.cover).putExtra("plot", it.plot))
            }
            // Runs show() again so that a query typed while loading is applied to the full list.
            show()
        }
    }

    private fun show() {
        // The query is trimmed, so blanks alone count as empty. A query of " news " matches both
        // "News One" and "BBC NEWS".
        val q = input.text.trim()
        hits.items = if (q.isEmpty()) emptyList() else all.filter { it.name.contains(q, ignoreCase = true) }
        // An empty query shows the hint; a query with no matches shows the no-results text. The
        // message is visible whenever the list is empty.
        empty.setText(if (q.isEmpty()) R.string.search_hint else R.string.search_none)
        empty.isVisible = hits.items.isEmpty()
    }
}
