/*
 * Robolectric tests of DeviceActivity. They check the pairing details it shows and the manual
 * login form. submit fills the name, host, user and password fields in that order and clicks
 * submit. A good login must store the playlist in both PlaylistStore and Playlists, fill the live
 * catalogue cache and open HomeActivity. An empty field or a wrong password must leave both stores
 * empty.
 */
package com.velvolin.iptv

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.Device
import com.velvolin.iptv.core.PlaylistDto
import com.velvolin.iptv.core.PlaylistStore
import com.velvolin.iptv.core.Playlists
import com.velvolin.iptv.stubs.Stands
import com.velvolin.iptv.ui.DeviceActivity
import com.velvolin.iptv.ui.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Pairing details and the manual login. Not tested: "unreachable", since verifyLine also tries
 * the backend's host list, which always lists the reachable Xtream stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private lateinit var info: Stands.Info

    /**
     * Each test starts the servers and clears the catalogue caches, so the later cache check sees
     * only this login's sync.
     */
    @Before fun stands() { info = Stands.start(); Catalog.clearCaches() }

    private fun DeviceActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * zip stops at the shorter list, so passing fewer values leaves the later fields as they were.
     */
    private fun DeviceActivity.submit(vararg fields: String) = apply {
        listOf(R.id.in_name, R.id.in_host, R.id.in_user, R.id.in_pass).zip(fields).forEach { (id, v) -> findViewById<EditText>(id).setText(v) }
        findViewById<View>(R.id.btn_submit).performClick()
    }

    /**
     * Drives a fresh DeviceActivity through create, start and resume.
     */
    private fun screen() = Robolectric.buildActivity(DeviceActivity::class.java).setup().get()

    @Test fun showsPairingAndManualLoginStoresSyncsAndOpensHome() {
        val act = screen()
        assertEquals(Device.id(ctx), act.text(R.id.val_id))
        assertEquals(Device.activationKey(ctx), act.text(R.id.val_key))
        // A drawable on the QR view shows that a code was rendered.
        assertNotNull(act.findViewById<ImageView>(R.id.qr).drawable)

        // Typed without scheme and with a trailing '/': stored normalised.
        val host = info.xtreamBase.replace("127.0.0.1", "localhost")
        act.submit("Demo", host.removePrefix("http://") + "/", info.user, info.pass)
        // 30 000 ms allows for the login check and the catalogue sync, which run before
        // HomeActivity starts.
        val next = waitFor(30_000, "home") { shadowOf(act).nextStartedActivity }
        assertEquals(HomeActivity::class.java.name, next.component?.className)
        val dto = PlaylistDto("Demo", "xtream", host, info.user, info.pass)
        assertEquals(dto, PlaylistStore.get(ctx))
        assertEquals(listOf(dto), Playlists.all(ctx).map { it.toDto() })
        // A non-empty live cache shows the catalogue synced before home opened.
        assertFalse(Catalog.liveAllCache.isNullOrEmpty())
    }

    @Test fun emptyFieldAndWrongPasswordAreRefusedAndNothingStored() {
        val act = screen().submit("Demo", info.xtreamBase, info.user, "")
        // The empty-field refusal is set on the click itself, so it is read without waiting.
        assertEquals(ctx.getString(R.string.login_empty), act.text(R.id.status))
        act.submit("Demo", info.xtreamBase, info.user, "wrong")
        // A wrong password needs a server round trip, so the status is polled until the refusal
        // text appears.
        waitFor(what = "refusal") { act.text(R.id.status) == ctx.getString(R.string.bad_credentials) }
        assertFalse(PlaylistStore.has(ctx))
        assertTrue(Playlists.all(ctx).isEmpty())
    }
}
