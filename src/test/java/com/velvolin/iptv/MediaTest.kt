/*
 * Walks the movie and series screens under Robolectric, starting from the playlist that
 * usePlaylist saves, and checks what each screen shows and which intents it starts. Each test
 * builds an activity and uses waitFor until the data loaded in the background appears. It clicks
 * rows through the RecyclerView helpers, then builds the next activity by hand from the intent
 * taken off shadowOf(...).nextStartedActivity. State shared across screens lives in Prefs and
 * Library: tests seed it before building a screen and read it back after navigating.
 */
package com.velvolin.iptv

import android.content.Context
import android.content.Intent
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.Library
import com.velvolin.iptv.core.Prefs
import com.velvolin.iptv.stubs.Stands
import com.velvolin.iptv.ui.MediaActivity
import com.velvolin.iptv.ui.MovieDetailActivity
import com.velvolin.iptv.ui.PlayerActivity
import com.velvolin.iptv.ui.RowAdapter
import com.velvolin.iptv.ui.SeriesActivity
import com.velvolin.iptv.ui.SeriesDetailActivity
import com.velvolin.iptv.ui.VodActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaTest {
    /**
     * Application context returned by usePlaylist; it is set again before every test and used to
     * read Prefs, Library and Catalog.creds.
     */
    private lateinit var ctx: Context

    /**
     * usePlaylist clears Catalog's caches and saves a fresh demo/demo123 playlist, so catalogue
     * data loaded by one test is not reused by the next.
     */
    @Before fun stands() { Stands.start(); ctx = usePlaylist() }

    /**
     * Rows are bound asynchronously, so click waits until the view holder at pos exists and fails
     * with "row pos" in the message after waitFor's timeout.
     */
    private fun RecyclerView.click(pos: Int) = waitFor(what = "row $pos") { findViewHolderForAdapterPosition(pos) }.itemView.performClick()
    /**
     * Returns null rather than throwing while the row is unbound, so it can sit inside a waitFor
     * condition and be retried.
     */
    private fun RecyclerView.text(pos: Int, id: Int) = findViewHolderForAdapterPosition(pos)?.itemView?.findViewById<TextView>(id)?.text?.toString()
    /**
     * The cast is unchecked: a wrong T only fails once an element is used as T.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> RecyclerView.items() = (adapter as RowAdapter<T>).items
    /**
     * Reads the adapter's whole backing list rather than the bound views, so posters that are not
     * laid out still count.
     */
    private fun names(rv: RecyclerView) = rv.items<MediaActivity.Poster>().map { it.name }
    private fun vod() = Robolectric.buildActivity(VodActivity::class.java).setup().get()

    @Test fun moviePickedFromCategoryShowsDetailAndPlays() {
        val vod = vod()
        // Picking the category at position 1 replaces the poster list, which the next wait
        // compares as a whole, in order.
        vod.findViewById<RecyclerView>(R.id.rv_categories).click(1)
        val posters = vod.findViewById<RecyclerView>(R.id.rv_posters)
        waitFor { names(posters) == listOf("The Wrong Wedding", "Office Plants") }
        posters.click(1)
        // nextStartedActivity removes the intent it returns, so each started activity can be read
        // only once.
        val next = shadowOf(vod).nextStartedActivity
        assertEquals("1102", next.getStringExtra("stream_id"))
        val detail = Robolectric.buildActivity(MovieDetailActivity::class.java, next).setup().get()
        waitFor(what = "plot") { detail.findViewById<TextView>(R.id.plot).text.toString() == "The ficus knows everything." }
        assertEquals("Office Plants", detail.findViewById<TextView>(R.id.title).text.toString())
        detail.findViewById<TextView>(R.id.btn_play).performClick()
        val play = shadowOf(detail).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, play.component?.className)
        // Expected URL is host, then /movie/, then the usePlaylist user and password, then the
        // stream id and extension: 1102 gives .mp4 here, while 1002 below gives .mkv.
        assertEquals(Catalog.creds(ctx)!!.host + "/movie/demo/demo123/1102.mp4", play.getStringExtra("url"))
        // single() also fails on two entries, so playing must record the movie exactly once.
        assertEquals("1102", Library.recent(ctx, "movie").single().id)
    }

    @Test fun episodeOfSecondSeasonPlaysAndAgainFromRecentUnderItsExtension() {
        val list = Robolectric.buildActivity(SeriesActivity::class.java).setup().get()
        list.findViewById<RecyclerView>(R.id.rv_posters).click(0)
        val next = shadowOf(list).nextStartedActivity
        assertEquals("301", next.getStringExtra("series_id"))
        val detail = Robolectric.buildActivity(SeriesDetailActivity::class.java, next).setup().get()
        val seasons = detail.findViewById<Spinner>(R.id.season_spinner)
        // Seasons arrive asynchronously; waiting for a count of 2 ensures index 1 exists before it
        // is selected.
        waitFor(what = "seasons") { seasons.count == 2 }
        seasons.setSelection(1)
        val eps = detail.findViewById<RecyclerView>(R.id.rv_episodes)
        // The episode list changes after the selection; checking the first item's season keeps the
        // click off a season-1 row that is still shown.
        waitFor(what = "season 2") { eps.items<Catalog.Episode>().firstOrNull()?.season == 2 }
        eps.click(0)
        val url = shadowOf(detail).nextStartedActivity.getStringExtra("url")
        assertEquals(Catalog.creds(ctx)!!.host + "/series/demo/demo123/3021.mkv", url)
        // The stored recent name is the series name, the S2E1 code and the episode's own title
        // joined by spaces.
        assertEquals("Harbour Lights S2E1 Harbour Lights - S02E01 - Return", Library.recent(ctx, "ep").single().name)
        // A new SeriesActivity that lists the recent episode as its only poster must start the
        // same URL as the detail screen did.
        val again = Robolectric.buildActivity(SeriesActivity::class.java).setup().get()
        val posters = again.findViewById<RecyclerView>(R.id.rv_posters)
        waitFor(what = "recent episode") { names(posters) == listOf("Harbour Lights S2E1 Harbour Lights - S02E01 - Return") }
        posters.click(0)
        assertEquals(url, shadowOf(again).nextStartedActivity.getStringExtra("url"))
    }

    @Test fun categoriesCountHiddenLeftOutAndSortCycles() {
        Prefs.setHidden(ctx, "vod", setOf("11"))
        val vod = vod()
        val cats = vod.findViewById<RecyclerView>(R.id.rv_categories)
        // After category "11" is hidden, the only remaining row must show a count of "3", and the
        // adapter holds just that one row.
        waitFor(what = "count") { cats.text(0, R.id.cat_count) == "3" }
        assertEquals(1, cats.adapter!!.itemCount)
        val posters = vod.findViewById<RecyclerView>(R.id.rv_posters)
        val sort = vod.findViewById<TextView>(R.id.btn_sort)
        // The sort button cycles: the first click sets the label to "A–Z" and orders names
        // alphabetically; the second orders them Night Chase, Iron Harbour, Fast Road and stores
        // "latest".
        sort.performClick()
        waitFor(what = "A–Z") { sort.text == "A–Z" && names(posters) == listOf("Fast Road", "Iron Harbour", "Night Chase") }
        sort.performClick()
        waitFor(what = "latest") { names(posters) == listOf("Night Chase", "Iron Harbour", "Fast Road") }
        assertEquals("latest", Prefs.mediaSort(ctx))
    }

    @Test fun externalPlayerGetsTheMovieAndHistoryClears() {
        Prefs.setExternalPlayer(ctx, "vlc")
        // Opens the detail screen directly with stream_id 1002, without going through the list.
        val detail = Robolectric.buildActivity(MovieDetailActivity::class.java,
            Intent(ctx, MovieDetailActivity::class.java).putExtra("stream_id", "1002")).setup().get()
        val play = detail.findViewById<TextView>(R.id.btn_play)
        // Play stays disabled until the details have loaded, so clicking earlier would test
        // nothing.
        waitFor(what = "details") { play.isEnabled }
        play.performClick()
        // With the external player set to "vlc", play sends an ACTION_VIEW intent to that package
        // with the stream URL as its data, instead of starting PlayerActivity.
        val view = shadowOf(detail).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("org.videolan.vlc", view.`package`)
        assertEquals(Catalog.creds(ctx)!!.host + "/movie/demo/demo123/1002.mkv", view.dataString)

        val vod = vod()
        // Playing adds a "Recently viewed" category at the top, holding only Iron Harbour.
        waitFor(what = "recent") { vod.findViewById<RecyclerView>(R.id.rv_categories).text(0, R.id.cat_name) == "Recently viewed" }
        waitFor(what = "recent movie") { names(vod.findViewById(R.id.rv_posters)) == listOf("Iron Harbour") }
        Library.clearHistory(ctx, "movie")
        // A new VodActivity reads the history again after it is cleared; its first category must
        // then be "Action".
        val cats = vod().findViewById<RecyclerView>(R.id.rv_categories)
        waitFor(what = "no recent") { cats.text(0, R.id.cat_name) == "Action" }
    }
}
