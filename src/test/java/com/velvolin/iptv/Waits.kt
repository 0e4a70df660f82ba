package com.velvolin.iptv

import android.content.Context
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.PlaylistDto
import com.velvolin.iptv.core.PlaylistStore
import com.velvolin.iptv.core.Playlists
import com.velvolin.iptv.stubs.Stands
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Lets the main looper and the app's IO coroutines run until [cond] holds (or fails after [ms]). */
fun <T : Any> waitFor(ms: Long = 15_000, what: String = "condition", cond: () -> T?): T {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        cond()?.takeIf { it != false }?.let { return it }
        Thread.sleep(30)
    }
    fail("timed out waiting for $what")
    throw AssertionError()
}

/** Makes a login on the Xtream stand-in the active, saved playlist (what pairing leaves behind). */
fun usePlaylist(user: String = "demo", pass: String = "$user" + "123"): Context {
    val ctx = RuntimeEnvironment.getApplication()
    val dto = PlaylistDto(user, "xtream", Stands.start().xtreamBase, user, pass)
    Catalog.clearCaches()
    PlaylistStore.save(ctx, dto, null)
    Playlists.addFromDto(ctx, dto, null)
    return ctx
}

/** The dialog on top, as the user sees it. */
fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog?
