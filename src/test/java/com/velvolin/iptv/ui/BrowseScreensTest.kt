/*
 * Tests the catch-up, search and guide screens under Robolectric with the demo playlist saved
 * before each test. Each test builds one activity, clicks rows reached through the waiting row
 * helper, and checks the text, the drawables and the intent that the click starts. The catch-up
 * test compares the programme time shown on screen with the time encoded in the replay URL under a
 * 90-minute EPG offset. The guide test brackets activity creation with clock readings, so a time
 * it shows can match either of two minutes.
 */
package com.velvolin.iptv.ui

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.Prefs
import com.velvolin.iptv.stubs.Stands
import com.velvolin.iptv.usePlaylist
import com.velvolin.iptv.waitFor
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowseScreensTest {
    private lateinit var app: Context
    private lateinit var base: String

    /**
     * base is read before usePlaylist builds its playlist; the catch-up URL check relies on both
     * coming from the same Stands.start().xtreamBase.
     */
    @Before fun playlist() {
        base = Stands.start().xtreamBase
        app = usePlaylist()
    }

    /**
     * Waits until the view holder at pos is bound, since these lists fill asynchronously, and
     * returns its item view.
     */
    private fun RecyclerView.row(pos: Int): View = waitFor(what = "row $pos") { findViewHolderForAdapterPosition(pos)?.itemView }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test fun catchupReplaysAnEndedProgrammeOnTheProvidersClock() {
        // Hiding live category "2" leaves one category row, and the 90-minute EPG offset shifts
        // the displayed times.
        Prefs.setHidden(app, "live", setOf("2"))
        Prefs.setEpgOffsetMin(app, 90)
        val a = Robolectric.buildActivity(CatchupActivity::class.java).setup().get()
        val cats = a.findViewById<RecyclerView>(R.id.rv_categories)
        cats.row(0).performClick()
        assertEquals(1, cats.adapter!!.itemCount)
        a.findViewById<RecyclerView>(R.id.rv_channels).row(0).performClick()
        val epg = a.findViewById<RecyclerView>(R.id.rv_epg)
        val row = epg.row(0)
        @Suppress("UNCHECKED_CAST")
        val listed = (epg.adapter as RowAdapter<Catalog.EpgEntry>).items
        // Catch-up must list only programmes that have already ended, each with endMs at or before
        // now.
        assertTrue(listed.isNotEmpty() && listed.all { it.endMs <= System.currentTimeMillis() })
        row.performClick()
        val url = shadowOf(a).nextStartedActivity.getStringExtra("url")!!
        // The URL must carry the user and password, a duration of 30 or 60, a date, an HH-mm time
        // and stream 101; groups 2 and 3 hold the hour and minute.
        val m = Regex("$base/timeshift/demo/demo123/(30|60)/\\d{4}-\\d\\d-\\d\\d:(\\d\\d)-(\\d\\d)/101\\.ts").matchEntire(url)!!
        // Reads the last five characters of the row's time text as HH:mm and converts them to
        // minutes since midnight.
        val shown = row.text(R.id.time).takeLast(5).split(':').let { (h, min) -> h.toInt() * 60 + min.toInt() }
        // The shown time must be 90 minutes ahead of the URL time, wrapped to a day. For example,
        // 00:30 shown (30) against 23:00 in the URL (1380) gives (30 − 1380 + 1440) % 1440 = 90.
        assertEquals(90, (shown - m.groupValues[2].toInt() * 60 - m.groupValues[3].toInt() + 1440) % 1440)
    }

    @Test fun searchListsChannelMovieAndSeriesAndOpensEachOrSaysNothingMatches() {
        val a = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        assertEquals(a.getString(R.string.search_hint), a.findViewById<View>(R.id.empty).text(R.id.empty))
        val input = a.findViewById<EditText>(R.id.et_search)
        // The uppercase query matches "Arena" and "Harbour", so matching here ignores case.
        input.setText("AR")
        val rv = a.findViewById<RecyclerView>(R.id.rv)
        // Results arrive asynchronously, so the test waits for all three hits before reading rows.
        waitFor(what = "3 hits") { rv.adapter!!.itemCount == 3 }
        listOf(
            listOf("Sport Arena", R.string.live_tv, "LiveActivity", "stream_id", "201"),
            listOf("Iron Harbour", R.string.movies, "MovieDetailActivity", "stream_id", "1002"),
            listOf("Harbour Lights", R.string.series, "SeriesDetailActivity", "series_id", "301"),
        ).forEachIndexed { i, (name, kind, screen, key, id) ->
            val row = rv.row(i)
            assertEquals(name, row.text(R.id.name))
            assertEquals(a.getString(kind as Int), row.text(R.id.kind))
            row.performClick()
            val next = shadowOf(a).nextStartedActivity
            assertEquals("com.velvolin.iptv.ui.$screen", next.component?.className)
            assertEquals(id, next.getStringExtra(key as String))
        }
        input.setText("zzz")
        // No wait here: an unmatched query must empty the list at once and show search_none in the
        // empty view.
        assertEquals(0, rv.adapter!!.itemCount)
        val empty = a.findViewById<TextView>(R.id.empty)
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals(a.getString(R.string.search_none), empty.text.toString())
    }

    @Test fun guideRowsMarkTheCurrentProgrammeUnderTheirTimesAndOpenTheChannel() {
        // before and after bracket activity creation, so clock text made at either moment is
        // accepted.
        val before = System.currentTimeMillis()
        val a = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        val after = System.currentTimeMillis()
        val row = a.findViewById<RecyclerView>(R.id.rv).row(0)
        val cells = waitFor(what = "cells") { row.findViewById<LinearLayout>(R.id.cells).takeIf { it.childCount > 1 } }
        assertEquals("News One", row.text(R.id.channel_name))
        val hhmm = SimpleDateFormat("HH:mm", Locale.getDefault())
        // Formats a time derived from before and from after as HH:mm in the default zone and
        // returns both.
        val times = { f: (Long) -> Long -> setOf(hhmm.format(Date(f(before))), hhmm.format(Date(f(after)))) }
        assertTrue(a.findViewById<TextView>(R.id.ruler_clock).text.toString() in times { it })
        val firstMark = (a.findViewById<LinearLayout>(R.id.ruler_cells).getChildAt(1) as TextView).text.toString()
        // The ruler's first mark is the next half-hour step of the epoch clock: 10:47:12 gives
        // 10:30 plus 30 minutes, 11:00.
        assertTrue(firstMark in times { it - it % 1_800_000 + 1_800_000 })
        // Scrolling a row's horizontal strip must move the ruler to the same scrollX.
        row.findViewById<View>(R.id.hscroll).scrollTo(120, 0)
        assertEquals(120, a.findViewById<View>(R.id.ruler_scroll).scrollX)
        // Cell 0 is drawn with guide_cell_now, marking the current programme, and cell 1 with the
        // plain guide_cell.
        assertEquals(R.drawable.guide_cell_now, shadowOf(cells.getChildAt(0).background).createdFromResId)
        assertEquals(R.drawable.guide_cell, shadowOf(cells.getChildAt(1).background).createdFromResId)
        // Clicking any programme cell opens LiveActivity on that row's channel, 101.
        cells.getChildAt(1).performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(LiveActivity::class.java.name, next.component?.className)
        assertEquals("101", next.getStringExtra("stream_id"))
    }
}
