/*
 * Drives the home screen: it inflates one of five layout variants picked by a stored style, wires
 * the tiles and header buttons to other activities, and runs a clock that ticks once a second. On
 * creation it starts independent coroutines that check the host and sync the catalog, re-poll the
 * playlist, load remote config and load the subscription expiry. Remote config is written into
 * Prefs first and then applied to views; a changed theme leads to recreate() and a changed
 * backdrop leads to applyBackdrop(). The backdrop slideshow keeps its state in backdropSlides,
 * backdropIndex, backdropPlayer and bdHandler, which applyBackdrop, showSlide and the lifecycle
 * callbacks share. Any pending tick must be cancelled and the player released before the slides
 * are replaced or the screen is left.
 */
package com.velvolin.iptv.ui

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import coil.ImageLoader
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.dispose
import coil.load

import com.velvolin.iptv.BuildConfig
import com.velvolin.iptv.R
import com.velvolin.iptv.core.BrandManager
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.PlayerFactory
import com.velvolin.iptv.core.Playlists
import com.velvolin.iptv.core.Prefs
import com.velvolin.iptv.core.Qr
import com.velvolin.iptv.core.UpdateManager
import com.velvolin.iptv.core.Updater
import com.velvolin.iptv.core.fixHost
import com.velvolin.iptv.core.vodStreams
import com.velvolin.iptv.databinding.ActivityHomeBinding

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.ceil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

class HomeActivity : AppCompatActivity() {
    private lateinit var binding: ActivityHomeBinding
    /**
     * Posts to the main looper so tick can write binding views directly; tick is started in
     * onResume and removed in onPause.
     */
    private val clockHandler = Handler(Looper.getMainLooper())
    private lateinit var timeFmt: SimpleDateFormat
    /**
     * Weekday, day and month with no year, built once when the activity is constructed.
     */
    private val dateFmt = SimpleDateFormat("EEEE, d MMMM", Locale.getDefault())
    /**
     * The style whose layout was actually inflated. onResume and the theme handling compare it
     * with Prefs.homeStyle to decide on recreate(), and the value 4 marks the variant that
     * declares its own backdrop views.
     */
    private var inflatedStyle = 0
    // Animated backdrop. A slideshow of slides (URL + image/video + duration);
    // videos loop muted behind the UI once the slideshow reaches them.
    private val bdHandler = Handler(Looper.getMainLooper())
    private var backdropSlides: List<Slide> = emptyList()
    /**
     * Always stored already wrapped by showSlide. backdropTick asks for index + 1, so with 3
     * slides, index 2 advances to 3, which wraps to 0.
     */
    private var backdropIndex = 0
    /**
     * Created by the first video slide and reused by later ones. It is null whenever no video is
     * loaded, and stopBackdropVideo and onStop reset it after release.
     */
    private var backdropPlayer: ExoPlayer? = null
    private val backdropTick = Runnable { showSlide(backdropIndex + 1) }

    /** One backdrop slide; [url] already absolutized. */
    private data class Slide(val url: String, val isVideo: Boolean, val durationMs: Long)
    /** ImageLoader that can also play animated GIFs (Coil registers decoders per ImageLoader). */
    private val backdropImageLoader: ImageLoader by lazy {
        /**
         * Lazy, so the loader is built only when an image slide first loads. API 28+ uses
         * ImageDecoderDecoder for animated images; older devices fall back to GifDecoder.
         */
        ImageLoader.Builder(this)
            .components {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) add(ImageDecoderDecoder.Factory())
                else add(GifDecoder.Factory())
            }
            .build()
    }

    /**
     * Re-posts itself every second and rewrites both time and date on each run, so the date rolls
     * over at midnight without any extra scheduling.
     */
    private val tick = object : Runnable {
        override fun run() {
            val now = Date()
            binding.clock.text = timeFmt.format(now)
            binding.date.text = dateFmt.format(now)
            clockHandler.postDelayed(this, 1000)
        }
    }

    /**
     * Set and cleared on the main thread around a resync, so a second tap on the update button is
     * ignored while one is running.
     */
    private var updating = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflate the home layout variant chosen in Prefs (grid / cluster / hero / list / backdrop).
        val style = Prefs.homeStyle(this)
        inflatedStyle = style
        // Any other stored value, including 0, falls back to the grid layout activity_home.
        val layout = when (style) {
            1 -> R.layout.activity_home_cluster
            2 -> R.layout.activity_home_hero
            3 -> R.layout.activity_home_list
            4 -> R.layout.activity_home_backdrop
            else -> R.layout.activity_home
        }
        // Every variant is bound through the same ActivityHomeBinding, so each layout must contain
        // the views it requires. Views absent from some variants come through as nullable, hence
        // the ?. calls below.
        val inflated = layoutInflater.inflate(layout, null)
        binding = ActivityHomeBinding.bind(inflated)
        setContentView(inflated)
        // Fixed at creation; a change to the 24-hour preference shows only after the activity is
        // recreated.
        timeFmt = SimpleDateFormat(if (Prefs.is24h(this)) "HH:mm" else "h:mm a", Locale.getDefault())

        // Footer starts hidden; the marquee is driven by loadRemoteConfig.
        binding.footer.visibility = View.GONE

        // Home tiles and header buttons.
        binding.tileLive.setOnClickListener { startActivity(Intent(this, LiveActivity::class.java)) }
        binding.tileMovies.setOnClickListener { startActivity(Intent(this, VodActivity::class.java)) }
        binding.tileSeries.setOnClickListener { startActivity(Intent(this, SeriesActivity::class.java)) }
        binding.tileCatchup.setOnClickListener { startActivity(Intent(this, CatchupActivity::class.java)) }
        binding.btnSearch.setOnClickListener { startActivity(Intent(this, SearchActivity::class.java)) }
        binding.btnGuide.setOnClickListener { startActivity(Intent(this, GuideActivity::class.java)) }
        binding.btnSettings.setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        // Buttons that exist only in some home-layout variants are null-guarded.
        binding.btnSupport?.setOnClickListener { showSupport() }
        binding.btnUpdate?.setOnClickListener { updatePlaylist() }
        // Gives the Live tile initial focus so key navigation has a starting point.
        binding.tileLive.requestFocus()

        // Paint the operator-provided backdrop (if any).
        applyBackdrop()

        // Server branding
        BrandManager.applyLogo(binding.logo)

        // Make sure a usable host is set (fixing it when needed), then either do a full
        // sync (host changed) or the regular refresh.
        lifecycleScope.launch(Dispatchers.IO) {
            // Runs on IO and touches no views. A host that needs fixing gets a full sync only when
            // fixHost returns non-null; otherwise ensureBestHost returning true triggers a full
            // sync, and the default is the regular refresh.
            when {
                Catalog.needsHost(this@HomeActivity) ->
                    if (fixHost(this@HomeActivity) != null) Catalog.syncAll(this@HomeActivity)
                    else Catalog.maybeRefresh(this@HomeActivity)
                Catalog.ensureBestHost(this@HomeActivity) -> Catalog.syncAll(this@HomeActivity)
                else -> Catalog.maybeRefresh(this@HomeActivity)
            }
            // Pre-cache the VOD + series catalogs.
            runCatching { Catalog.vodStreams(null, this@HomeActivity) }
            runCatching { Catalog.series(this@HomeActivity, null) }
        }
        // Re-check the playlist on the server.
        repollServer()
        // Backend-driven branding/support/tuning/theme/backdrop/notices. Best-effort.
        loadRemoteConfig()
        // Subscription expiry — a banner under the header + a one-time
        // reminder dialog. Skipped if expiry is unknown.
        loadExpiry()
    }

    /** Drop the catalog cache and resync it from the server, then confirm to the user. */
    private fun updatePlaylist() {
        if (updating) return
        updating = true
        // Non-cancelable, so the user cannot back out while the cache is being rebuilt.
        val dlg = AlertDialog.Builder(this)
            .setMessage(getString(R.string.preparing_library)).setCancelable(false).create()
        dlg.show()
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                // The cache is invalidated before the sync. runCatching swallows any sync error,
                // so the dialog is always dismissed, updating is always reset and the toast always
                // appears.
                Catalog.invalidate(this@HomeActivity)
                runCatching { Catalog.syncAll(this@HomeActivity) }
            }
            // Wrapped so an exception here cannot keep updating stuck at true.
            runCatching { dlg.dismiss() }
            updating = false
            Toast.makeText(this@HomeActivity, getString(R.string.playlist_updated), Toast.LENGTH_SHORT).show()
        }
    }
    /** Fetch account and show the remaining subscription time. */
    private fun loadExpiry() {
        lifecycleScope.launch {
            // A null expiry ends the coroutine, and the banner keeps the visibility the layout
            // gives it.
            val millis = withContext(Dispatchers.IO) { Catalog.accountExpiry(this@HomeActivity) } ?: return@launch
            val now = System.currentTimeMillis()
            val datePlain = SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(Date(millis))
            // Fractional days left; 36 hours remaining gives 1.5.
            val daysLeft = (millis - now) / (24.0 * 3_600_000.0)
            binding.expiry.visibility = View.VISIBLE
            if (millis <= now) {
                binding.expiry.text = getString(R.string.expiry_banner_expired, datePlain)
                setExpiryWarning(true)
                remind(getString(R.string.sub_expired, datePlain))
            } else if (daysLeft < 7) {
                // Partial days round up: 6.2 days passes the under-7 test and shows as 7, and 0.1
                // days shows as 1.
                val n = ceil(daysLeft).toLong().coerceAtLeast(1L)
                // n is passed both as the plural quantity and as the format argument.
                val left = resources.getQuantityString(R.plurals.days_count, n.toInt(), n.toInt())
                binding.expiry.text = getString(R.string.expiry_banner_soon, left, datePlain)
                setExpiryWarning(true)
                remind(getString(R.string.sub_expires, left, datePlain))
            } else {
                binding.expiry.text = getString(R.string.expiry_banner_valid, datePlain)
                setExpiryWarning(false)
            }
        }
    }

    /** Amber warning pill (<7 days / expired), or muted info line (plenty left). */
    private fun setExpiryWarning(warn: Boolean) {
        if (warn) {
            binding.expiry.setBackgroundResource(R.drawable.banner_warn_grad)
            // 14 dp horizontal and 6 dp vertical padding converted to pixels; at density 2.0 that
            // is 28 px and 12 px.
            val h = (14 * resources.displayMetrics.density).toInt()
            val v = (6 * resources.displayMetrics.density).toInt()
            binding.expiry.setPadding(h, v, h, v)
            binding.expiry.setTextColor(getColor(R.color.white))
        } else {
            // Undoes everything the warning branch set, so a later call with false fully reverts
            // an earlier true.
            binding.expiry.background = null
            binding.expiry.setPadding(0, 0, 0, 0)
            binding.expiry.setTextColor(getColor(R.color.text_muted))
        }
        binding.expiry.textSize = 12f
    }

    // The reminder dialog is shown at most once per process.
    private companion object {
        /**
         * Lives in the companion object, so recreate() or re-entering the activity does not show
         * the reminder again until the process restarts.
         */
        var expiryReminded = false
    }
    private fun remind(message: String) {
        // The flag is set before the dialog is built, so even two overlapping calls produce a
        // single dialog.
        if (expiryReminded) return
        expiryReminded = true
        AlertDialog.Builder(this).setTitle("Subscription reminder").setMessage(message)
            .setPositiveButton("OK", null).show()
    }

    /** Support/contact dialog: the provider's QR code (if set) and support text. */
    private fun showSupport() {
        val qr = Prefs.supportQr(this)
        val text = Prefs.supportText(this)
        val view = layoutInflater.inflate(R.layout.dialog_support, null)
        val qrView = view.findViewById<ImageView>(R.id.support_qr)
        val textView = view.findViewById<TextView>(R.id.support_text)
        // The QR image is generated only for non-blank content; otherwise its view is removed from
        // the layout.
        if (qr.isNotBlank()) {
            qrView.visibility = View.VISIBLE
            qrView.setImageBitmap(Qr.bitmap(qr, 480))
        } else {
            qrView.visibility = View.GONE
        }
        // Blank support text falls back to a fixed generic message.
        textView.text = text.ifBlank { "Need help? Contact your provider for support." }
        AlertDialog.Builder(this).setTitle("Support").setView(view)
            .setPositiveButton("Close", null).show()
    }

    /**
     * Fetch the remote config and apply branding, support, tuning, theme, backdrop,
     * marquee, update prompt and notices. Best-effort — a missing config leaves the
     * current settings in place.
     */
    private fun loadRemoteConfig() {
        lifecycleScope.launch {
            // A null config ends the coroutine before anything is written, so every stored setting
            // stays as it was.
            val cfg = withContext(Dispatchers.IO) { fetchConfig(this@HomeActivity) } ?: return@launch
            // The brand is cached first and the logo re-applied, so a new logo appears without a
            // restart.
            BrandManager.cache(this@HomeActivity, cfg.brand)
            BrandManager.applyLogo(binding.logo)
            // Cache the support settings.
            cfg.support?.let {
                Prefs.setSupport(this@HomeActivity, it.enabled, it.qr, it.text, it.qr_image)
            }
            // Per-provider parental reset code.
            Prefs.setParentalResetCode(this@HomeActivity, cfg.parental_reset)
            // Server-side playback tuning.
            cfg.tuning?.let {
                Prefs.setServerTuning(this@HomeActivity, it.buffer_ms, it.live_offset_ms, it.epg_offset_min, it.stream_format, it.decoder)
            }
            // Server-pushed theme. recreate() when the home layout no longer matches
            // the one that was inflated.
            cfg.theme?.let {
                Prefs.setServerTheme(this@HomeActivity, it)
                // setServerTheme can change what homeStyle returns. If it now differs from the
                // inflated variant, recreate() rebuilds the screen with the matching layout.
                if (Prefs.homeStyle(this@HomeActivity) != inflatedStyle) { recreate(); return@launch }
            }
            // Backdrop slideshow (image/GIF/video, per-slide duration, else the interval);
            // stored and re-applied only when something changed.
            cfg.backdrop?.let {
                // Serialized with the keys u, k and d that parseBackdropSlides reads back, with d
                // in seconds. A slide with no positive duration takes the block's interval, so
                // interval 10 and duration 0 stores d = 10.
                val json = JSONArray().apply {
                    it.slides.forEach { s ->
                        put(JSONObject().put("u", s.url).put("k", s.kind)
                            .put("d", if (s.duration > 0) s.duration else it.interval))
                    }
                }.toString()
                val prev = Pair(Prefs.backdropUrl(this@HomeActivity), Prefs.backdropKind(this@HomeActivity))
                val prevJson = Prefs.backdropSlides(this@HomeActivity)
                // Only a change to the URL, kind or serialized slides rewrites Prefs and
                // re-applies the backdrop, so an unchanged config does not restart the slideshow
                // at slide 0 on every launch.
                if (it.url != prev.first || it.kind != prev.second || json != prevJson) {
                    Prefs.setBackdrop(this@HomeActivity, it.url, it.kind, json)
                    applyBackdrop()
                }
            }
            // Footer — server marquee if the operator sent one, else hidden.
            val notice = cfg.footer?.trim().orEmpty()
            if (notice.isNotEmpty()) {
                binding.marquee.visibility = View.VISIBLE
                binding.marquee.text = notice
                // A TextView set to marquee ellipsizing scrolls only while it is selected.
                binding.marquee.isSelected = true
            } else {
                binding.marquee.visibility = View.GONE
            }
            // ── Update prompt ─────────────────────────────────────────────────
            // Offered when the server enables auto update, its code is above this build's
            // version code and it has a download URL.
            cfg.app?.let { app ->
                if (app.auto && app.code > BuildConfig.VERSION_CODE && app.url.isNotBlank()) {
                    UpdateManager.prompt(this@HomeActivity, app)
                }
            }
            // Server notice: shown up to max_views times per id, each showing reported in
            // the background. An image opens a full-screen popup; text shows in a dialog.
            cfg.notification?.let { n ->
                if ((n.message.isNotBlank() || n.image.isNotBlank())
                    && Prefs.notifSeenCount(this@HomeActivity, n.id) < n.max_views) {
                    // Counted before display, so each qualifying config load uses up one view.
                    Prefs.notifMarkShown(this@HomeActivity, n.id)
                    // A fire-and-forget child coroutine, so reporting never delays the popup or
                    // dialog.
                    launch(Dispatchers.IO) { reportNotification(n, this@HomeActivity) }
                    if (n.image.isNotBlank()) {
                        // An image takes precedence; when both are set, the message text is not
                        // shown.
                        showImagePopup(Updater.absolute(n.image))
                    } else {
                        AlertDialog.Builder(this@HomeActivity).setMessage(n.message)
                            .setPositiveButton("OK", null).show()
                    }
                }
            }
        }
    }

    /** Load the backdrop slideshow stored in Prefs (or the single backdrop URL); with
     *  none, the layout's default background stays. Safe to call more than once. */
    private fun applyBackdrop() {
        // Cancels any pending advance first, so an old schedule cannot step through the new slide
        // list.
        bdHandler.removeCallbacks(backdropTick)
        val slides = parseBackdropSlides()
        if (slides.isEmpty()) {
            // Back to the default background; drop any previous backdrop media, whether the layout
            // declares the views (bg variant) or ensureBackdropViews added them.
            binding.root.findViewById<PlayerView>(R.id.backdrop_video)?.let { stopBackdropVideo(it) }
            val image = binding.root.findViewById<ImageView>(R.id.backdrop_image) ?: return
            image.dispose()
            if (inflatedStyle == 4) {
                image.setImageResource(R.drawable.home_bg)
                image.visibility = View.VISIBLE
            } else {
                // The added video, image and scrim leave indices 0–2, and the layout's background
                // returns.
                (binding.root as ViewGroup).apply { removeViews(0, 3); setBackgroundResource(R.color.bg_dark) }
            }
            return
        }
        // This must happen before showSlide, which returns early when either backdrop view is
        // missing.
        ensureBackdropViews() // adds backdrop views to roots that don't declare them
        backdropSlides = slides
        showSlide(0)
    }

    /** The 3 backdrop views go INTO the root BEHIND the rest of the content — video,
     *  image and scrim (added in that z-order) — for the layouts that don't ship them.
     *  The backdrop variant already has them declared; skip then.
     *  Called only once a backdrop is actually configured. */
    private fun ensureBackdropViews() {
        // Views can only be added to a ViewGroup root; otherwise nothing is added, and showSlide
        // then does nothing.
        val root = binding.root as? ViewGroup ?: return
        // The image view's presence means the views already exist, whether declared by the layout
        // or added by an earlier call, so repeated applyBackdrop calls never add duplicates.
        if (root.findViewById<View>(R.id.backdrop_image) != null) return // already inflated by the layout (bg variant)
        // A full-screen image replaces the root's background drawable, so drop it.
        root.background = null
        fun fill() = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val video = PlayerView(this).apply {
            id = R.id.backdrop_video
            useController = false
            visibility = View.GONE // shown only while a video slide plays
            layoutParams = fill()
        }
        val image = ImageView(this).apply {
            id = R.id.backdrop_image
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImageResource(R.drawable.home_bg) // baseline; Coil swaps in each slide
            layoutParams = fill()
        }
        val scrim = View(this).apply {
            setBackgroundResource(R.drawable.home_scrim)
            layoutParams = fill()
        }
        // Inserting at indices 0–2 puts the views before the existing children, so they draw
        // first: video at the bottom, then image, then scrim, with the content on top.
        root.addView(video, 0)
        root.addView(image, 1)
        root.addView(scrim, 2)
    }

    /** Parse backdrop slides from Prefs; falls back to the single-URL backdrop
     *  (8 s) so an operator who set only that still gets a backdrop. */
    private fun parseBackdropSlides(): List<Slide> {
        val out = ArrayList<Slide>()
        val json = Prefs.backdropSlides(this)
        // Malformed JSON leaves out empty, so the single-URL fallback below takes over.
        if (json.isNotBlank()) try {
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val rawUrl = o.optString("u").trim()
                if (rawUrl.isEmpty()) continue
                // A missing d means 8 s and values below 1 become 1, so d = 0 yields a 1000 ms
                // slide.
                val secs = o.optInt("d", 8).coerceAtLeast(1)
                // Kind detection uses the raw URL; only the stored slide URL is absolutized.
                out.add(Slide(Updater.absolute(rawUrl), isVideoBackdrop(rawUrl, o.optString("k")), secs * 1000L))
            }
        } catch (_: Throwable) { /* malformed — fall through to the single URL */ }
        // The single-URL backdrop is used only when no valid slide was parsed.
        if (out.isEmpty()) {
            val raw = Prefs.backdropUrl(this).trim()
            if (raw.isNotEmpty()) out.add(Slide(Updater.absolute(raw),
                isVideoBackdrop(raw, Prefs.backdropKind(this)), 8_000L))
        }
        return out
    }

    /** True when the slide is a video — explicit kind first, else guessed from the
     *  extension (a video renders in the PlayerView; everything else in the ImageView). */
    private fun isVideoBackdrop(rawUrl: String, kind: String): Boolean = when (kind) {
        "video" -> true
        "image" -> false
        else -> {
            // The query is cut before the extension check, so "clip.MP4?t=1" becomes "clip.mp4"
            // and counts as video.
            val path = rawUrl.substringBefore('?').lowercase()
            listOf(".mp4", ".m4v", ".webm", ".mkv", ".mov", ".ts").any { path.endsWith(it) }
        }
    }

    /** Show [index] (wrapping) and schedule the next advance at this slide's duration. */
    private fun showSlide(index: Int) {
        if (backdropSlides.isEmpty()) return
        val image = binding.root.findViewById<ImageView>(R.id.backdrop_image) ?: return
        val video = binding.root.findViewById<PlayerView>(R.id.backdrop_video) ?: return
        // The double modulo keeps the result non-negative: with 3 slides, index -1 gives (-1 + 3)
        // % 3 = 2.
        val i = ((index % backdropSlides.size) + backdropSlides.size) % backdropSlides.size
        backdropIndex = i
        val slide = backdropSlides[i]
        if (slide.isVideo) {
            // A movie slide: play it (muted, looping) in the PlayerView; the GIF/Image
            // ImageView is hidden so it doesn't cover the video.
            image.visibility = View.GONE
            video.visibility = View.VISIBLE
            // An existing player is reused. Only a newly built one is muted, set to loop and
            // attached, because those settings stay on the reused player.
            val player = backdropPlayer ?: PlayerFactory.build(this).also {
                it.volume = 0f
                it.repeatMode = Player.REPEAT_MODE_ALL
                backdropPlayer = it
                video.player = it
            }
            // Replaces whatever item was loaded, then prepares it and starts playback as soon as
            // it is ready.
            player.setMediaItem(MediaItem.fromUri(slide.url))
            player.prepare()
            player.playWhenReady = true
        } else {
            // Image/GIF slide: stop any playing video and show the (animated-capable) ImageView.
            stopBackdropVideo(video)
            image.visibility = View.VISIBLE
            image.load(slide.url, backdropImageLoader) {
                crossfade(true)
                placeholder(R.drawable.home_bg)
                error(R.drawable.home_bg)
            } // GIFs animate via the GifDecoder registered on this ImageLoader
        }
        // Advance after this slide's duration. With a single slide, no advance — so an
        // image backdrop stays idle — a single VIDEO still loops itself
        // (ExoPlayer REPEAT_MODE_ALL above).
        bdHandler.removeCallbacks(backdropTick)
        if (backdropSlides.size > 1) bdHandler.postDelayed(backdropTick, slide.durationMs)
    }

    /** Tear down the loaded backdrop video and release the player (slide advance / app leaving). */
    private fun stopBackdropVideo(video: PlayerView) {
        video.visibility = View.GONE
        backdropPlayer?.release()
        backdropPlayer = null
        // Detaches the released player from the view, so the view never holds a released instance.
        video.player = null
    }

    /** Show an image (a notice with an image) large on a dimmed overlay; tap anywhere to close. */
    private fun showImagePopup(url: String) {
        val img = ImageView(this).apply {
            adjustViewBounds = true
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER,
            )
            val p = (24 * resources.displayMetrics.density).toInt()
            setPadding(p, p, p, p)
        }
        img.load(url)
        // Fills the screen, giving the popup both its dim backdrop and its tap target.
        val bg = FrameLayout(this).apply {
            setBackgroundColor(0xB3000000.toInt())   // dim the home behind it
            addView(img)
        }
        // The translucent fullscreen theme plus a transparent window background leaves only bg's
        // dim color visible.
        val dlg = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen).apply {
            setContentView(bg)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        // Both need listeners because the clickable image consumes its own taps, which never reach
        // bg.
        bg.setOnClickListener { dlg.dismiss() }
        img.setOnClickListener { dlg.dismiss() }
        dlg.show()
    }

    override fun onResume() {
        super.onResume()
        // The user may have changed the home layout in Settings — if so, rebuild.
        if (Prefs.homeStyle(this) != inflatedStyle) { recreate(); return }
        // Runs the first tick at once instead of waiting a second; onPause removes it, so one
        // chain runs per resume.
        clockHandler.post(tick)
        binding.footer.visibility = View.GONE
        UpdateManager.resumeIfPending(this) // continue a pending update
        // Also restarts the slideshow from slide 0 after onStop cancelled the tick and released
        // the player.
        applyBackdrop() // pick up a slideshow edited while we were away
    }

    override fun onPause() {
        super.onPause()
        clockHandler.removeCallbacks(tick)
    }

    override fun onStop() {
        super.onStop()
        // Stop the slideshow scheduler + release the backdrop video — don't decode in the background.
        bdHandler.removeCallbacks(backdropTick)
        backdropPlayer?.release()
        backdropPlayer = null
        // Detaches the released player so the view holds no reference to it.
        binding.root.findViewById<PlayerView>(R.id.backdrop_video)?.player = null
    }

    /**
     * Ask the server for the playlist again, off the UI thread; when the account is
     * active and a playlist came back, store it with its expiry.
     */
    private fun repollServer() {
        lifecycleScope.launch {
            val response = withContext(Dispatchers.IO) { fetchPlaylist(this@HomeActivity) }
            // A failed call, null response or empty body ends silently.
            val body = response?.body() ?: return@launch
            // A playlist is stored only when the status is exactly "active" and a playlist is
            // present.
            if (body.status == "active" && body.playlist != null) {
                Playlists.addFromDto(this@HomeActivity, body.playlist, body.expires_at)
            }
        }
    }

}
