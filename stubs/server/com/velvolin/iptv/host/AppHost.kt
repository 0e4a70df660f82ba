// Stand-in for the Android device that runs the app: the start command's driver. It starts the
// stand-in servers, starts the app at SplashActivity under Robolectric, follows the activities the
// app starts, and leaves a text dump and a PNG of each screen in target/screens/ (or -Diptv.screens).
// Run with the README's start command, which asks for Robolectric's native graphics (real PNGs)
// where its native library exists (x86_64); elsewhere the PNGs stay blank and the text dumps remain.
package com.velvolin.iptv.host

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velvolin.iptv.core.PlaylistDto
import com.velvolin.iptv.core.PlaylistStore
import com.velvolin.iptv.core.Playlists
import com.velvolin.iptv.stubs.Stands
import com.velvolin.iptv.ui.SplashActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w960dp-h540dp-land-mdpi")
class AppHost {
    private val maxScreens = 12
    private val totalMs = 60_000L
    private val quietMs = 8_000L   // how long a screen may sit without starting another
    private val stepMs = 250L

    @Test
    fun run() {
        val info = Stands.start()
        println("AppHost: xtream ${info.xtreamBase} (${info.user}/${info.pass}), backend ${info.apiBase}")
        val dir = File(System.getProperty("iptv.screens") ?: "target/screens").absoluteFile
        dir.mkdirs()
        dir.listFiles()?.filter { it.name.matches(Regex("\\d\\d-.*\\.(txt|png)")) }?.forEach { it.delete() }

        val deadline = System.currentTimeMillis() + totalMs
        var cls: Class<out Activity> = SplashActivity::class.java
        // -Diptv.start=HomeActivity (any screen of ui/) starts behind the licence check instead: with a
        // playlist on the provider stand-in stored, as pairing would have left it.
        System.getProperty("iptv.start")?.let { screen ->
            val ctx = RuntimeEnvironment.getApplication()
            val dto = PlaylistDto(info.user, "xtream", info.xtreamBase, info.user, info.pass)
            PlaylistStore.save(ctx, dto, null)
            Playlists.addFromDto(ctx, dto, null)
            cls = Class.forName("com.velvolin.iptv.ui.$screen").asSubclass(Activity::class.java)
        }
        var intent: Intent? = null
        var failure: Throwable? = null
        for (n in 1..maxScreens) {
            val name = "%02d-%s".format(n, cls.simpleName)
            var activity: Activity? = null
            var next: Intent? = null
            try {
                val controller = if (intent == null) Robolectric.buildActivity(cls) else Robolectric.buildActivity(cls, intent)
                activity = controller.setup().get()
                next = settle(activity, deadline)
            } catch (t: Throwable) {
                failure = t
            }
            val note = if (activity != null) dumpScreen(activity, dir, name) else ""
            failure?.let { File(dir, "$name.txt").appendText("\nERROR: " + it.stackTraceToString()) }
            println("AppHost screen $name$note${if (failure != null) " ERROR ${failure}" else ""}")
            if (failure != null || next == null || System.currentTimeMillis() >= deadline) break
            val cn = next.component!!.className
            cls = try {
                Class.forName(cn, true, javaClass.classLoader).asSubclass(Activity::class.java)
            } catch (t: Throwable) {
                println("AppHost: cannot follow $cn: $t")
                break
            }
            intent = next
        }
        println("AppHost: screens in $dir")
        failure?.let { throw it }
    }

    /**
     * Lets the app run: idles the main looper, sleeps so IO work finishes, then idles again moving the
     * looper's clock on by the time slept (so delays on the main thread pass). Returns the first
     * activity intent the app starts, or null once the screen stays quiet (or time is up).
     */
    private fun settle(activity: Activity, deadline: Long): Intent? {
        val looper = shadowOf(Looper.getMainLooper())
        val end = minOf(deadline, System.currentTimeMillis() + quietMs)
        while (System.currentTimeMillis() < end) {
            looper.idle()
            Thread.sleep(stepMs)
            looper.idleFor(Duration.ofMillis(stepMs))
            while (true) {
                val started = shadowOf(activity).nextStartedActivity ?: break
                if (started.component != null) return started
                println("AppHost: not followed (outside the app): $started")
            }
        }
        return null
    }

    /** Writes NAME.txt (visible views) and NAME.png (the window drawn); returns a short note. */
    private fun dumpScreen(activity: Activity, dir: File, name: String): String {
        val root = activity.window.decorView
        val sb = StringBuilder("${activity.javaClass.name}\n")
        val count = dumpView(root, 0, sb)
        val png = runCatching {
            var w = root.width
            var h = root.height
            if (w <= 0 || h <= 0) {
                val dm = activity.resources.displayMetrics
                w = dm.widthPixels
                h = dm.heightPixels
                root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
                root.layout(0, 0, w, h)
            }
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            File(dir, "$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        png.exceptionOrNull()?.let { sb.append("\nPNG not written: $it\n") }
        File(dir, "$name.txt").writeText(sb.toString())
        return ": $count views, png ${if (png.isSuccess) "ok" else "failed"}"
    }

    /** One line per visible view: class, #id entry name, and the text of TextViews (Buttons too). */
    private fun dumpView(v: View, depth: Int, sb: StringBuilder): Int {
        if (v.visibility != View.VISIBLE) return 0
        sb.append("  ".repeat(depth)).append(v.javaClass.name.substringAfterLast('.'))
        if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull()?.let { sb.append(" #").append(it) }
        if (v is TextView) {
            sb.append(" \"").append(v.text.toString().replace("\n", "\\n")).append('"')
            if (v.text.isNullOrEmpty() && !v.hint.isNullOrEmpty()) sb.append(" hint=\"").append(v.hint).append('"')
        }
        sb.append('\n')
        var count = 1
        if (v is ViewGroup) for (i in 0 until v.childCount) count += dumpView(v.getChildAt(i), depth + 1, sb)
        return count
    }
}
