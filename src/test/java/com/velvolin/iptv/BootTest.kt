/*
 * Robolectric tests of the boot decision made by SplashActivity, run against the servers that
 * Stands.start launches. With nothing stored, boot goes to pairing. bootWithPlaylist stores a
 * playlist in both PlaylistStore and Playlists before boot, then returns the next started intent.
 * A refused device lands on UnauthorizedActivity with the backend's message and a blocked flag,
 * and its retry starts SplashActivity again. A device listed as unknown through a system property
 * has every stored playlist and cache wiped and is sent to pairing.
 */
package com.velvolin.iptv

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.Device
import com.velvolin.iptv.core.PlaylistDto
import com.velvolin.iptv.core.PlaylistStore
import com.velvolin.iptv.core.Playlists
import com.velvolin.iptv.core.Prefs
import com.velvolin.iptv.stubs.Stands
import com.velvolin.iptv.stubs.StubHttp
import com.velvolin.iptv.ui.DeviceActivity
import com.velvolin.iptv.ui.SplashActivity
import com.velvolin.iptv.ui.UnauthorizedActivity
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Boot: a fresh start, and a stored playlist against the licence check; the blocked screen. */
@RunWith(RobolectricTestRunner::class)
class BootTest {
    /**
     * A getter, so each use reads the application of the current test.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()

    private lateinit var info: Stands.Info

    /**
     * Before each test the servers start and the catalogue caches are emptied, so nothing carries
     * over from an earlier test.
     */
    @Before fun stands() { info = Stands.start(); Catalog.clearCaches() }

    private fun bootWithPlaylist(): Intent {
        val dto = PlaylistDto("Demo", "xtream", info.xtreamBase, info.user, info.pass)
        // The playlist goes into both stores, so the wipe test can check that each one is cleared.
        PlaylistStore.save(ctx, dto, null)
        Playlists.addFromDto(ctx, dto, null)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Returns the intent SplashActivity started, so callers can check its target or reuse it.
        return waitFor(what = "next screen") { shadowOf(splash).nextStartedActivity }
    }

    @Test fun freshStartGoesToPairing() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(DeviceActivity::class.java.name, waitFor(what = "next screen") { shadowOf(splash).nextStartedActivity }.component?.className)
    }

    @Test fun refusedDeviceIsShownBlockedAndRetryBootsAgain() {
        val next = bootWithPlaylist()
        assertEquals(UnauthorizedActivity::class.java.name, next.component?.className)
        // The expected text comes from backend.json in StubHttp.dataDir, so the assertion follows
        // whatever that file says.
        val msg = JSONObject(File(StubHttp.dataDir(), "backend.json").readText()).getString("blocked_message")
        assertTrue(Prefs.isDeviceBlocked(ctx))

        // The activity is built from the intent SplashActivity produced, so its message extra is
        // the one under test.
        val act = Robolectric.buildActivity(UnauthorizedActivity::class.java, next).setup().get()
        assertEquals(msg, act.findViewById<TextView>(R.id.message).text.toString())
        act.findViewById<View>(R.id.btn_retry).performClick()
        assertEquals(SplashActivity::class.java.name, shadowOf(act).nextStartedActivity.component?.className)
        assertTrue(act.isFinishing)
    }

    @Test fun unknownDeviceIsWipedAndSentToPairing() {
        // The property names this device's id as unknown. The finally block clears it, so later
        // tests never see it.
        System.setProperty("iptv.stub.unknownDevices", Device.id(ctx))
        try {
            // Seeds a non-null empty cache, so the later assertNull shows that the wipe cleared
            // it.
            Catalog.liveAllCache = emptyList()
            assertEquals(DeviceActivity::class.java.name, bootWithPlaylist().component?.className)
            assertFalse(PlaylistStore.has(ctx))
            assertTrue(Playlists.all(ctx).isEmpty())
            assertNull(Catalog.liveAllCache)
        } finally {
            System.clearProperty("iptv.stub.unknownDevices")
        }
    }
}
