/*
 * Tests SettingsActivity and PlaylistsActivity by clicking settings tiles and driving the
 * AlertDialogs they open. The pick, press and type helpers all act on latestDialog(), the dialog
 * on top, so each step affects whichever dialog the previous step opened. press idles the main
 * looper after the click, so the effects of the dialog's handlers are in place before assertions
 * read Prefs, PlaylistStore, Playlists, Catalog or the latest toast. Each test calls usePlaylist
 * itself; some do so with user "soon" and add a second "demo" playlist.
 */
package com.velvolin.iptv

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.Device
import com.velvolin.iptv.core.PlaylistDto
import com.velvolin.iptv.core.PlaylistStore
import com.velvolin.iptv.core.Playlists
import com.velvolin.iptv.core.Prefs
import com.velvolin.iptv.core.Warp
import com.velvolin.iptv.core.liveCategories
import com.velvolin.iptv.stubs.Stands
import com.velvolin.iptv.ui.DeviceActivity
import com.velvolin.iptv.ui.HomeActivity
import com.velvolin.iptv.ui.PlaylistsActivity
import com.velvolin.iptv.ui.SettingsActivity
import com.wireguard.config.Config
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * Only Stands.start() runs here, because tests call usePlaylist with different users.
     */
    @Before fun stands() { Stands.start() }

    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    /**
     * Clicks a list row by position; the dialog's item listener gets position, with a null view
     * and id 0.
     */
    private fun pick(position: Int) = latestDialog()!!.listView.performItemClick(null, position, 0L)
    /**
     * Idling the main looper runs the work posted by the button's handler, such as the dismissal
     * and any follow-up dialog.
     */
    private fun press(button: Int) {
        latestDialog()!!.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    /**
     * Fills the first EditText found in the top dialog; if the dialog has none, the !! throws.
     */
    private fun type(text: String) = find(latestDialog()!!.window!!.decorView)!!.setText(text)
    /**
     * Depth-first search through the view tree, returning the first EditText in child order, or
     * null.
     */
    private fun find(v: View): EditText? = v as? EditText ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test fun eachPickerStoresWhatItReads() {
        val ctx = usePlaylist()
        val s = open()
        // The footer must show this device's Device.id.
        assertTrue(s.findViewById<TextView>(R.id.footer).text.contains(Device.id(ctx)))
        // Each triple is a tile title, the list row to pick, and a check of the stored preference.
        // For example, row 6 of the EPG offset list must store -60 minutes, and row 3 of auto
        // refresh must store 7 days.
        listOf<Triple<Int, Int, () -> Any>>(
            Triple(R.string.s_live_sort, 1) { Prefs.liveSort(ctx) == "name" },
            Triple(R.string.s_stream_format, 1) { Prefs.streamFormat(ctx) == "m3u8" },
            Triple(R.string.s_external, 1) { Prefs.externalPlayer(ctx) == "vlc" },
            Triple(R.string.s_decoder, 2) { Prefs.effDecoder(ctx) == "sw" },
            Triple(R.string.s_automatic, 1) { Prefs.autoPlay(ctx) },
            Triple(R.string.s_time_format, 0) { !Prefs.is24h(ctx) },
            Triple(R.string.s_subtitle, 2) { Prefs.subtitleSize(ctx) == "large" },
            Triple(R.string.s_epg_offset, 6) { Prefs.epgOffsetMin(ctx) == -60 },
            Triple(R.string.s_auto_refresh, 3) { Prefs.refreshDays(ctx) == 7 },
            Triple(R.string.s_change_layout, 1) { Prefs.layout(ctx) == "list" },
            Triple(R.string.s_theme, 2) { Prefs.homeStyle(ctx) == 2 },
            Triple(R.string.s_change_language, 3) { Prefs.language(ctx) == "fr" },
        ).forEach { (tile, choice, stored) ->
            clickTile(s, tile); pick(choice)
            // The tile's title is the failure message, so a failed step names the setting.
            // Comparing the check's result to true also fails when it returns a non-Boolean.
            assertEquals(s.getString(tile), true, stored())
        }
        // Clearing the last live channel must take lastLive from "101" back to null.
        Prefs.setLastLive(ctx, "101")
        clickTile(s, R.string.s_clear_live)
        assertNull(Prefs.lastLive(ctx))
        // The add-playlist and change-playlist tiles start DeviceActivity and PlaylistsActivity
        // respectively.
        clickTile(s, R.string.s_add_playlist)
        assertEquals(DeviceActivity::class.java.name, shadowOf(s).nextStartedActivity.component?.className)
        clickTile(s, R.string.s_change_playlist)
        assertEquals(PlaylistsActivity::class.java.name, shadowOf(s).nextStartedActivity.component?.className)
        clickTile(s, R.string.s_fix_stream)
        // The fix-streaming result arrives later as a toast, so the test waits for that exact
        // text.
        waitFor(what = "fix streaming") { toast()?.takeIf { it == "Switched to a working server" } }
    }

    @Test fun hiddenCategoriesStayListedInTheDialogAndLeaveTheCatalogue() {
        val ctx = usePlaylist()
        val s = open()
        clickTile(s, R.string.s_hide_live)
        // The category list is filled asynchronously; waiting for more than one row keeps pick(0)
        // off an empty or placeholder list.
        waitFor(what = "hide dialog") { latestDialog()?.listView?.adapter?.count?.takeIf { it > 1 } }
        // Read before saving, so first is the category shown as row 0 in the dialog.
        val first = runBlocking { liveCategories(ctx) }.first()
        pick(0); press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(setOf(first.id), Prefs.hidden(ctx, "live"))
        // With includeHidden = false the hidden category must be left out of the live categories.
        assertFalse(runBlocking { liveCategories(ctx, includeHidden = false) }.any { it.id == first.id })
        clickTile(s, R.string.s_hide_live)
        // Reopening the dialog must list the hidden category again, checked at row 0.
        waitFor(what = "hide dialog again") { latestDialog()?.listView?.takeIf { it.isItemChecked(0) } }
    }

    @Test fun pinIsSetChangedWithThePinOrResetCodeAndLocksCategories() {
        val ctx = usePlaylist()
        val s = open()
        clickTile(s, R.string.s_parental)
        // With no PIN set, the first entry becomes the PIN.
        type("1234"); press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("1234", Prefs.parentalPin(ctx))
        clickTile(s, R.string.s_parental)
        // Once a PIN exists, the same tile asks for it, and a wrong one only raises a "Wrong PIN"
        // toast.
        type("9999"); press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Wrong PIN", toast())

        clickTile(s, R.string.s_parental_lock)
        type("1234"); press(DialogInterface.BUTTON_POSITIVE)
        // The lock tile asks for the PIN, then shows a list; row 0 there leads to the multi-choice
        // category dialog.
        pick(0)
        waitFor(what = "lock dialog") { latestDialog()?.listView?.takeIf { it.choiceMode == ListView.CHOICE_MODE_MULTIPLE } }
        pick(1); press(DialogInterface.BUTTON_POSITIVE)
        // Assumes the lock dialog lists the categories in liveCategories' order, so row 1 is the
        // second category.
        val second = runBlocking { liveCategories(ctx) }[1]
        assertTrue(Catalog.isLocked(ctx, "live", second.id))

        clickTile(s, R.string.s_parental)
        // The neutral button starts the reset path; with no reset code stored it only shows
        // reset_code_unavailable.
        press(DialogInterface.BUTTON_NEUTRAL)
        assertEquals(s.getString(R.string.reset_code_unavailable), toast())
        Prefs.setParentalResetCode(ctx, "0000")
        clickTile(s, R.string.s_parental)
        press(DialogInterface.BUTTON_NEUTRAL)
        // Entering the stored reset code must clear the PIN and also unlock the category locked
        // above.
        type("0000"); press(DialogInterface.BUTTON_POSITIVE)
        assertNull(Prefs.parentalPin(ctx))
        assertFalse(Catalog.isLocked(ctx, "live", second.id))
    }

    @Test fun accountShowsTheRefusedStatusAndSavesCredentials() {
        val ctx = usePlaylist()
        val s = open()
        clickTile(s, R.string.s_account)
        // The dialog's box is found as the parent of its first EditText. Child 0 is the status
        // text, and children 1 and 2 are the user and password fields.
        val box = find(latestDialog()!!.window!!.decorView)!!.parent as LinearLayout
        // The account status loads asynchronously and must include the expiry_inactive text.
        waitFor(what = "account status") { (box.getChildAt(0) as TextView).text.toString().takeIf { it.contains(s.getString(R.string.expiry_inactive)) } }
        (box.getChildAt(1) as EditText).setText("soon"); (box.getChildAt(2) as EditText).setText("soon123")
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("soon", PlaylistStore.get(ctx)!!.username)
        // Saving must update the single saved playlist's username rather than add a second entry.
        assertEquals(listOf("soon"), Playlists.all(ctx).map { it.username })
    }

    @Test fun reloadSyncsEachPlaylistAndKeepsTheActiveOne() {
        val ctx = usePlaylist("soon")
        // Adds a second playlist on the same base; the active one stays "soon".
        Playlists.addFromDto(ctx, PlaylistDto("demo", "xtream", Stands.start().xtreamBase, "demo", "demo123"), null)
        val s = open()
        clickTile(s, R.string.s_reload)
        // waitFor returns the first started intent itself, since any non-null value ends the wait.
        val home = waitFor(what = "home") { shadowOf(s).nextStartedActivity }
        assertEquals(HomeActivity::class.java.name, home.component?.className)
        // Reloading goes on to HomeActivity without changing the active playlist.
        assertEquals("soon", PlaylistStore.get(ctx)!!.username)
    }

    @Test fun warpRegistersButNoTunnelDeviceComesUpOnThisHost() {
        usePlaylist()
        val s = open()
        clickTile(s, R.string.s_warp)
        // The WARP tile asks for consent with startActivityForResult; receiveResult answers it
        // with RESULT_OK.
        val consent = shadowOf(s).nextStartedActivityForResult
        shadowOf(s).receiveResult(consent.intent, android.app.Activity.RESULT_OK, null)
        waitFor(what = "warp result") { toast()?.takeIf { it.startsWith("WARP failed") } }
        // Even though the tunnel fails, the saved config in "iptv_warp"/"conf" must parse as a
        // WireGuard Config with exactly one peer.
        val kept = s.getSharedPreferences("iptv_warp", 0).getString("conf", null)!!
        assertEquals(1, Config.parse(kept.byteInputStream()).peers.size)
        assertFalse(Warp.isUp(s))
    }

    @Test fun playlistsListConnectEditAndDelete() {
        val ctx = usePlaylist("soon")
        Playlists.addFromDto(ctx, PlaylistDto("demo", "xtream", Stands.start().xtreamBase, "demo", "demo123"), null)
        val p = Robolectric.buildActivity(PlaylistsActivity::class.java).setup().get()
        val rv = p.findViewById<RecyclerView>(R.id.rv)
        fun row(i: Int) = rv.findViewHolderForAdapterPosition(i)!!.itemView
        // Row 0 is the active "soon" playlist and shows its dot; row 1 keeps the dot INVISIBLE, so
        // it still takes up space.
        assertEquals(View.VISIBLE, row(0).findViewById<View>(R.id.active_dot).visibility)
        assertEquals(View.INVISIBLE, row(1).findViewById<View>(R.id.active_dot).visibility)

        // Clicking a row opens a menu: row 1 of that menu leads to the rename dialog.
        row(1).performClick(); pick(1)
        type("Demo line"); press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Demo line", Playlists.all(ctx)[1].name)
        // Forces a layout pass so the rows rebound after the rename exist before row() reads them
        // without waiting.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 1000)
        // Menu row 0 connects: the clicked playlist becomes active and HomeActivity starts.
        row(1).performClick(); pick(0)
        assertEquals("demo", PlaylistStore.get(ctx)!!.username)
        assertEquals(HomeActivity::class.java.name, shadowOf(p).nextStartedActivity.component?.className)

        // Deleting row 0 asks for confirmation, and only the positive button removes it.
        row(0).findViewById<View>(R.id.btn_delete).performClick(); press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("demo"), Playlists.all(ctx).map { it.username })
    }
}
