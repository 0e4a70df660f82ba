/*
 * Robolectric tests of LiveActivity against the servers Stands.start launches, with a playlist set
 * up before each test. open builds the screen, optionally with a stream_id, and records its
 * controller so tearDown destroys every screen. row waits for a laid-out row with the given text,
 * and url reads the URI the player is on. The tests cover picking a category and channel with
 * now/next, a recycled row keeping the logo placeholder, counts with hidden categories left out,
 * PIN-locked categories, toggling favourites and the stream format preference.
 */
package com.velvolin.iptv

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.Prefs
import com.velvolin.iptv.stubs.Stands
import com.velvolin.iptv.ui.LiveActivity
import com.velvolin.iptv.ui.live.ChannelAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LiveActivityTest {
    private lateinit var ctx: Context
    private lateinit var info: Stands.Info
    /**
     * Every controller opened in a test is destroyed in tearDown.
     */
    private val opened = mutableListOf<ActivityController<LiveActivity>>()

    @Before fun setUp() {
        info = Stands.start()
        ctx = usePlaylist()
    }

    @After fun tearDown() = opened.forEach { it.destroy() }

    private fun open(streamId: String? = null): LiveActivity {
        val i = Intent(ctx, LiveActivity::class.java).apply { streamId?.let { putExtra("stream_id", it) } }
        return Robolectric.buildActivity(LiveActivity::class.java, i).also { opened += it }.setup().get()
    }

    /**
     * Only the laid-out children of the RecyclerView are searched, so rows that are off screen are
     * not included. Children without the given text view are skipped.
     */
    private fun LiveActivity.rows(list: Int, text: Int): List<View> =
        findViewById<RecyclerView>(list).children.filter { it.findViewById<TextView>(text) != null }.toList()

    private fun LiveActivity.row(list: Int, text: Int, name: String): View = waitFor(what = name) {
        rows(list, text).firstOrNull { it.findViewById<TextView>(text).text == name }
    }

    private fun LiveActivity.names() = rows(R.id.rv_channels, R.id.name).map { it.findViewById<TextView>(R.id.name).text.toString() }

    /**
     * Null when there is no player or it has no current item.
     */
    private fun LiveActivity.url() = player?.currentMediaItem?.localConfiguration?.uri?.toString()

    private fun LiveActivity.playing() = waitFor(what = "playback") { url() }

    private fun live(id: String, ext: String) = "${info.xtreamBase.trimEnd('/')}/live/${info.user}/${info.pass}/$id$ext"

    @Test fun pickCategoryAndChannelPlaysItWithNowNext() {
        // A server start buffer above Media3's 2.5 s minimum still plays.
        Prefs.setServerTuning(ctx, 4000, null, null, null, null)
        val act = open()
        act.row(R.id.rv_categories, R.id.cat_name, "Sports").performClick()
        act.row(R.id.rv_channels, R.id.name, "Sport Arena")
        act.findViewById<EditText>(R.id.et_search).setText("motor")
        // The search "motor" narrows the Sports channels to Motor TV alone.
        waitFor(what = "search") { act.names().takeIf { it == listOf("Motor TV") } }
        act.row(R.id.rv_channels, R.id.name, "Motor TV").performClick()
        assertEquals(live("202", ".ts"), act.url())
        waitFor(what = "now/next") { act.findViewById<TextView>(R.id.next_program).text.takeIf { it.isNotEmpty() } }
        val now = act.findViewById<TextView>(R.id.now_program).text
        // Either of the two programme titles is accepted as the current one.
        assertTrue(now.endsWith("Race Day") || now.endsWith("Garage"))
        assertEquals("Motor TV", act.findViewById<TextView>(R.id.now_channel).text)
        // Playing a channel saves its id as the last live channel.
        assertEquals("202", Prefs.lastLive(ctx))
    }

    @Test fun rowRecycledForAChannelWithoutLogoKeepsThePlaceholder() {
        val rv = open().findViewById<RecyclerView>(R.id.rv_channels)
        // A fresh adapter replaces the screen's own, so the test controls exactly which channels
        // are bound.
        val adapter = ChannelAdapter { _, _ -> }.also { rv.adapter = it }
        val withLogo = Catalog.Channel("1", "Logo", "${info.apiBase.trimEnd('/')}/files/bg1.png", null, false)
        // Returns the resource id the row's drawable was created from. It is ic_live for the
        // placeholder and something else for a loaded image.
        fun logo(pos: Int) = (rv.findViewHolderForAdapterPosition(pos) as ChannelAdapter.VH?)?.logo?.drawable?.let { shadowOf(it).createdFromResId }
        adapter.submit(listOf(withLogo))
        waitFor(what = "row") { logo(0) }
        // Resubmitting with the bare channel at position 0 makes one row bound to the logo channel
        // change over to a channel with no logo.
        adapter.submit(listOf(Catalog.Channel("2", "Bare", null, null, false), withLogo))
        waitFor(what = "logo") { logo(1)?.takeIf { it != R.drawable.ic_live } }
        // Gives position 0 up to 1000 ms to pick up a logo. The timeout is swallowed, so the
        // assertion after it decides the test.
        runCatching { waitFor(ms = 1000) { logo(0)?.takeIf { it != R.drawable.ic_live } } }
        assertEquals(R.drawable.ic_live, logo(0))
    }

    @Test fun countsPerCategoryAndHiddenCategoryLeftOut() {
        // Category "2" is hidden, so only News and Favorites remain, and News counts its 3
        // channels.
        Prefs.setHidden(ctx, "live", setOf("2"))
        val act = open()
        val news = act.row(R.id.rv_categories, R.id.cat_name, "News")
        waitFor(what = "count") { news.findViewById<TextView>(R.id.cat_count).text.takeIf { it == "3" } }
        assertEquals(listOf("News", "Favorites"), act.rows(R.id.rv_categories, R.id.cat_name).map { it.findViewById<TextView>(R.id.cat_name).text })
    }

    @Test fun lockedCategoryShowsChannelsOnlyAfterPin() {
        Prefs.setParentalPin(ctx, "1234")
        // Category "2" is locked behind PIN 1234. Opening it must show the dialog and keep its
        // channels out of the list.
        Prefs.setParentalCats(ctx, "live", setOf("2"))
        val act = open()
        act.row(R.id.rv_channels, R.id.name, "News One")
        act.row(R.id.rv_categories, R.id.cat_name, "Sports").performClick()
        val dlg = latestDialog()!!
        assertTrue(dlg.isShowing)
        assertTrue("Motor TV" !in act.names())
        // Searches the dialog's views depth first and returns the first EditText, which holds the
        // PIN.
        fun View.edit(): EditText? = this as? EditText ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.edit() }
        dlg.window!!.decorView.edit()!!.setText("1234")
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        act.row(R.id.rv_channels, R.id.name, "Motor TV")
    }

    @Test fun longPressTogglesFavourite() {
        val act = open()
        val row = act.row(R.id.rv_channels, R.id.name, "News Two")
        // A long press adds channel 102 to the live favourites and shows the added toast.
        row.performLongClick()
        assertEquals(ctx.getString(R.string.added_fav), ShadowToast.getTextOfLatestToast())
        assertEquals(setOf("102"), Prefs.favorites(ctx, "live"))
        waitFor(what = "badge") { act.row(R.id.rv_channels, R.id.name, "News Two").findViewById<View>(R.id.fav_badge).visibility == View.VISIBLE }
        val fav = act.row(R.id.rv_categories, R.id.cat_name, "Favorites")
        assertEquals("1", fav.findViewById<TextView>(R.id.cat_count).text)
        fav.performClick()
        waitFor(what = "favourites list") { act.names().takeIf { it == listOf("News Two") } }
        // A second long press removes the channel, so the Favorites list ends up empty.
        act.row(R.id.rv_channels, R.id.name, "News Two").performLongClick()
        assertEquals(ctx.getString(R.string.removed_fav), ShadowToast.getTextOfLatestToast())
        waitFor(what = "empty favourites") { act.names().isEmpty() }
    }

    @Test fun streamUrlFollowsFormatPref() {
        // With no format set, the URL ends in ".ts"; m3u8 gives ".m3u8"; auto gives no extension.
        assertEquals(live("101", ".ts"), open("101").playing())
        Prefs.setStreamFormat(ctx, "m3u8")
        assertEquals(live("103", ".m3u8"), open("103").playing())
        Prefs.setStreamFormat(ctx, "auto")
        Prefs.setAutoPlay(ctx, true)
        Prefs.setLastLive(ctx, "201")
        // With autoplay on and a last channel of 201, opening the screen with no stream_id plays
        // 201.
        assertEquals(live("201", ""), open().playing())
    }
}
