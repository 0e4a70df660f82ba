package com.velvolin.iptv

import android.os.Looper
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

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
