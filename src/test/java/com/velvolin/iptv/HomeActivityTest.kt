/*
 * Robolectric tests of HomeActivity and the update flow in SettingsActivity, against the servers
 * Stands.start launches. usePlaylist returns the context in which the tests read and write
 * preferences. The first test checks what the remote config stores and shows, the backdrop life
 * cycle, the expiry banner, the catalogue sync, each tile's target screen, the support dialog and
 * the playlist refresh. A second test covers the expiry warnings. The last steps through
 * downloading an update and the install-permission prompt. clickTile picks a Settings entry by its
 * label.
 */
package com.velvolin.iptv

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.velvolin.iptv.core.BrandManager
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.Prefs
import com.velvolin.iptv.stubs.Stands
import com.velvolin.iptv.ui.CatchupActivity
import com.velvolin.iptv.ui.GuideActivity
import com.velvolin.iptv.ui.HomeActivity
import com.velvolin.iptv.ui.LiveActivity
import com.velvolin.iptv.ui.SearchActivity
import com.velvolin.iptv.ui.SeriesActivity
import com.velvolin.iptv.ui.SettingsActivity
import com.velvolin.iptv.ui.VodActivity
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
class HomeActivityTest {
    /**
     * Starts the servers before each test, so every HomeActivity talks to fresh ones.
     */
    @Before fun stands() { Stands.start() }

    private fun text(v: View) = (v as TextView).text.toString()

    @Test fun homeAppliesRemoteConfigSyncsAndOpensEachScreen() {
        val ctx = usePlaylist()
        // The controller is kept so the test can later pause and resume to make the screen read
        // the backdrop again.
        val ctl = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = ctl.get()
        val marquee = home.findViewById<TextView>(R.id.marquee)
        // The marquee turning visible is the sign that the remote config has been applied, so the
        // asserts after it can read stored values.
        waitFor(what = "remote config") { marquee.takeIf { it.visibility == View.VISIBLE } }
        assertEquals("Welcome to Velvolin IPTV - enjoy the show", text(marquee))
        assertEquals("0000", Prefs.parentalResetCode(ctx))
        assertEquals("Velvolin IPTV", BrandManager.footerText(ctx))
        // The slide list is stored as the raw JSON text, escaped slashes included.
        assertEquals("""[{"u":"\/files\/bg1.png","k":"image","d":6}]""", Prefs.backdropSlides(ctx))
        assertEquals(View.VISIBLE, home.findViewById<ImageView>(R.id.backdrop_image).visibility)
        assertEquals("Welcome", latestDialog()!!.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The welcome notification is shown as a dialog and counted once under the id "n1".
        assertEquals(1, Prefs.notifSeenCount(ctx, "n1"))
        // A video backdrop behind the grid layout stops once the backdrop is cleared, and its views go.
        Prefs.setBackdrop(ctx, "/files/clip.mp4", "video", "")
        // Pause and resume are what make the screen read the backdrop preference again. With a
        // video set, the PlayerView becomes visible with a player attached.
        ctl.pause().resume()
        val video = home.findViewById<PlayerView>(R.id.backdrop_video)
        assertTrue(video.visibility == View.VISIBLE && video.player != null)
        Prefs.setBackdrop(ctx, "", "", "")
        ctl.pause().resume()
        // Once the backdrop is cleared and the screen resumed, the player is detached and the
        // image view is gone from the layout.
        assertNull(video.player)
        assertNull(home.findViewById(R.id.backdrop_image))
        waitFor(what = "expiry banner") { text(home.findViewById(R.id.expiry)).takeIf { it.startsWith("Subscription valid until") } }
        // Waits for the live cache to fill, so that screens opened next have data.
        waitFor(what = "catalogue sync") { Catalog.liveAllCache }

        // Each click is checked on its own: nextStartedActivity takes the newest intent off the
        // queue, so every assert sees only that click's screen.
        mapOf(R.id.tile_live to LiveActivity::class, R.id.tile_movies to VodActivity::class, R.id.tile_series to SeriesActivity::class,
            R.id.tile_catchup to CatchupActivity::class, R.id.btn_search to SearchActivity::class,
            R.id.btn_guide to GuideActivity::class, R.id.btn_settings to SettingsActivity::class).forEach { (id, screen) ->
            home.findViewById<View>(id).performClick()
            assertEquals(screen.java.name, shadowOf(home).nextStartedActivity.component?.className)
        }
        home.findViewById<View>(R.id.btn_support).performClick()
        // The support dialog shows the support text stored by the remote config.
        assertEquals(Prefs.supportText(ctx), latestDialog()!!.findViewById<TextView>(R.id.support_text)!!.text.toString())

        home.findViewById<View>(R.id.btn_update).performClick()
        // The update button reports with a toast, and the test waits until the latest toast is the
        // updated message.
        waitFor(what = "playlist updated") { ShadowToast.getTextOfLatestToast()?.takeIf { it == home.getString(R.string.playlist_updated) } }
        assertTrue(Catalog.hasAnyCache(ctx))
    }

    @Test fun expiryBannerWarnsUnderAWeekAndWhenExpired() {
        // Each pair is a user and the banner prefix it should get. Every iteration switches the
        // playlist and builds its own HomeActivity.
        for ((user, start) in listOf("soon" to "Subscription ends in 3 days", "lapsed" to "Subscription expired on")) {
            usePlaylist(user)
            val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
            waitFor(what = "$user banner") { text(home.findViewById(R.id.expiry)).takeIf { it.startsWith(start) } }
        }
    }

    @Test fun updateCheckDownloadsThePackageAndInstallsOnceAllowed() {
        usePlaylist()
        val ctl = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val settings = ctl.get()
        val pm = shadowOf(settings.packageManager)
        // Install permission is denied at first, so confirming the update must send the user to
        // the system permission screen.
        pm.setCanRequestPackageInstalls(false)
        clickTile(settings, R.string.s_update)
        // The prompt must be showing and name the offered version before the positive button is
        // pressed.
        waitFor(what = "update prompt") { latestDialog()?.takeIf { it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text?.contains("1.0.3") == true } }
        latestDialog()!!.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        val ask = waitFor(what = "install permission") { shadowOf(settings).nextStartedActivity }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.action)

        pm.setCanRequestPackageInstalls(true)
        // Granting the permission and resuming the screen is what lets the pending install go
        // ahead.
        ctl.pause().resume()
        val install = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The downloaded package must match the served file byte for byte at
        // cacheDir/updates/update.apk.
        assertArrayEquals(File("stubs/data/files/app-update.apk").readBytes(), File(settings.cacheDir, "updates/update.apk").readBytes())
    }
}

/** Clicks the Settings tile with [label], the way a user picks it from the grid. */
fun clickTile(settings: SettingsActivity, label: Int) {
    // The RecyclerView must have an adapter, or the !! throws.
    val rv = settings.findViewById<RecyclerView>(R.id.rv)
    val adapter = rv.adapter!!
    // A holder is created with view type 0 and bound for every position, off screen, so a tile is
    // found even if it was never laid out. The first holder whose label matches is clicked.
    val holder = (0 until adapter.itemCount).map { i -> adapter.createViewHolder(rv, 0).also { adapter.bindViewHolder(it, i) } }
        .first { it.itemView.findViewById<TextView>(R.id.label).text == settings.getString(label) }
    holder.itemView.performClick()
}
