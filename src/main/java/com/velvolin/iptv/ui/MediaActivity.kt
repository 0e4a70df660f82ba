/*
 * The movie and series catalogues (layout activity_catalog): categories with counts, a "recently
 * viewed" entry first, hidden ones left out, locked ones behind the parental PIN; the chosen
 * category's titles as a poster grid or a list (layout setting) in the order of the sort setting.
 */
package com.velvolin.iptv.ui

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.Library
import com.velvolin.iptv.core.Prefs
import com.velvolin.iptv.ui.live.CategoryAdapter
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** [section] names hidden/locked categories in Prefs, [kind] the watch history in Library. */
abstract class MediaActivity(private val section: String, private val kind: String, private val titleRes: Int, private val emptyRes: Int) : AppCompatActivity() {
    /**
     * One cell of the poster grid or list: the title shown, the image address (null falls back to
     * the movie icon), and what a tap on it does.
     */
    class Poster(val name: String, val icon: String?, val open: () -> Unit)

    protected abstract suspend fun categories(): List<Catalog.Category>
    /**
     * Title counts per category id; the recent entry's count is added to this map after it is
     * fetched.
     */
    protected abstract suspend fun counts(): Map<String, Int>
    protected abstract suspend fun posters(categoryId: String): List<Poster>
    protected abstract fun openRecent(item: Library.Item)

    private val cats = CategoryAdapter(R.layout.item_category) { c, pos -> pick(c, pos) }
    private lateinit var grid: RowAdapter<Poster>
    private lateinit var loading: View
    private lateinit var empty: View
    /**
     * The category last asked for, kept so that a change of sort can show it again.
     */
    private var current: Catalog.Category? = null
    /**
     * The running load of the posters; it is cancelled before each new load, so a slow earlier
     * load can't fill the grid after a later pick.
     */
    private var job: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_catalog)
        findViewById<TextView>(R.id.screen_title).setText(titleRes)
        findViewById<TextView>(R.id.empty).setText(emptyRes)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        loading = findViewById(R.id.loading)
        empty = findViewById(R.id.empty)
        val sort = findViewById<TextView>(R.id.btn_sort)
        // A stored sort value not in SORTS gives index -1, and coerceAtLeast(0) turns that into
        // the first label.
        sort.setText(SORT_LABELS[SORTS.indexOf(Prefs.mediaSort(this)).coerceAtLeast(0)])
        sort.setOnClickListener {
            // Steps to the next sort and wraps around: "latest" (2) becomes (2+1)%3 = 0,
            // "default"; an unknown stored value (-1) also becomes 0.
            val i = (SORTS.indexOf(Prefs.mediaSort(this)) + 1) % SORTS.size
            Prefs.setMediaSort(this, SORTS[i])
            sort.setText(SORT_LABELS[i])
            // Loads the shown category again; nothing happens before any category has been shown.
            current?.let(::show)
        }
        // The layout setting is read once here, so a change takes effect only when the screen is
        // created again.
        val list = Prefs.layout(this) == "list"
        grid = RowAdapter(R.layout.item_poster) { v, p ->
            val poster = v.findViewById<ImageView>(R.id.poster)
            if (list) {
                (v as LinearLayout).orientation = LinearLayout.HORIZONTAL
                // In list mode a cell keeps a portrait shape beside its title: a poster 150 high
                // becomes 100 wide.
                poster.layoutParams.width = poster.layoutParams.height * 2 / 3
            }
            poster.load(p.icon) { error(R.drawable.ic_movies) }
            v.findViewById<TextView>(R.id.title).text = p.name
            v.setOnClickListener { p.open() }
        }
        findViewById<RecyclerView>(R.id.rv_categories).adapter = cats
        findViewById<RecyclerView>(R.id.rv_posters).apply {
            layoutManager = if (list) LinearLayoutManager(context) else GridLayoutManager(context, 4)
            adapter = grid
        }
        lifecycleScope.launch {
            val recent = Library.recent(this@MediaActivity, kind)
            // A failed category load counts as no categories; the recent entry goes first only
            // when the history has items.
            val all = runCatching { categories() }.getOrDefault(emptyList()).let {
                if (recent.isEmpty()) it else listOf(Catalog.Category(RECENT, getString(R.string.recently_viewed))) + it
            }
            cats.submit(all)
            // Only an unlocked first category opens at start, so no PIN prompt appears before the
            // user picks a category.
            val first = all.firstOrNull()?.takeUnless { Catalog.isLocked(this@MediaActivity, section, it.id) }
            // With nothing opened, the empty text shows only when there are no categories at all;
            // a locked first category leaves the grid blank.
            if (first != null) show(first) else { loading.isVisible = false; empty.isVisible = all.isEmpty() }
            // The recent count is set under the RECENT id and replaces any value counts() gave for
            // that key.
            cats.setCounts(counts() + (RECENT to recent.size))
        }
    }

    private fun pick(c: Catalog.Category, pos: Int) {
        val go = { cats.select(pos); show(c) }
        // A locked category is selected and shown only after ParentalGate accepts the PIN or the
        // reset code.
        if (Catalog.isLocked(this, section, c.id)) ParentalGate.check(this, go) else go()
    }

    private fun show(c: Catalog.Category) {
        current = c
        job?.cancel()
        job = lifecycleScope.launch {
            loading.isVisible = true
            // The recent entry is read again from the history on each show, and its cells open
            // through openRecent.
            val items = if (c.id == RECENT) Library.recent(this@MediaActivity, kind).map { Poster(it.name, it.icon) { openRecent(it) } }
            else posters(c.id)
            grid.items = items
            empty.isVisible = items.isEmpty()
            loading.isVisible = false
        }
    }

    private companion object {
        /**
         * The id of the recent entry, which is checked in show() and in the counts.
         */
        const val RECENT = "__recent__"
        val SORTS = listOf("default", "az", "latest")
        /**
         * The same order as SORTS: the label for SORTS[i] is SORT_LABELS[i].
         */
        val SORT_LABELS = listOf(R.string.sort_default, R.string.sort_az, R.string.sort_latest)
    }
}
