package com.velvolin.iptv

import android.view.View
import com.velvolin.iptv.stubs.Stands
import com.velvolin.iptv.ui.DeviceActivity
import com.velvolin.iptv.ui.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Before fun stands() { Stands.start() }

    @Test fun freshStartInflatesWithCommittedIdsAndGoesToPairing() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val res = splash.resources
        assertEquals("status", res.getResourceEntryName(R.id.status))
        assertEquals("activity_home_backdrop", res.getResourceEntryName(R.layout.activity_home_backdrop))
        assertEquals("Active", res.getString(R.string.expiry_active))
        assertEquals("layoutManager", res.getResourceEntryName(androidx.recyclerview.R.attr.layoutManager))
        assertNotNull(splash.findViewById<View>(R.id.loader))

        val next = waitFor(what = "next screen") { shadowOf(splash).nextStartedActivity }
        assertEquals(DeviceActivity::class.java.name, next.component?.className)
    }
}
