package com.velvolin.iptv.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.velvolin.iptv.BuildConfig
import com.velvolin.iptv.R
import com.velvolin.iptv.core.BrandManager
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.Device
import com.velvolin.iptv.core.Net
import com.velvolin.iptv.core.PlaylistStore
import com.velvolin.iptv.core.Playlists
import com.velvolin.iptv.core.Prefs
import com.velvolin.iptv.core.RegisterReq
import com.velvolin.iptv.core.loadFromDisk
import com.velvolin.iptv.databinding.ActivitySplashBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class SplashActivity : AppCompatActivity() {
    private lateinit var binding: ActivitySplashBinding
    private var navigated = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)
        BrandManager.applyLogo(binding.logo)
        BrandManager.applyAccent(binding.loader)
        lifecycleScope.launch {
            register()
            boot()
        }
        // Refresh branding in the background (non-blocking).
        lifecycleScope.launch(Dispatchers.IO) { runCatching { BrandManager.refresh(this@SplashActivity) } }
        refreshExpiryInBackground()
    }

    /** Registers this device and adopts any server-pushed activation key. The call is
     *  capped at 5 seconds and any failure is swallowed, so it never blocks boot. */
    private suspend fun register() = withContext(Dispatchers.IO) {
        val resp = runCatching {
            withTimeoutOrNull(5_000) {
                Net.device.register(
                    RegisterReq(
                        Device.id(this@SplashActivity),
                        Device.activationKey(this@SplashActivity),
                        Build.MODEL,
                        "tv",
                        BuildConfig.VERSION_NAME,
                        Prefs.lastExpiryMs(this@SplashActivity).takeIf { it > 0L },
                        PlaylistStore.get(this@SplashActivity)?.host
                            ?.takeIf { it.isNotBlank() }
                    )
                )
            }
        }.getOrNull()
        Device.adoptKey(this@SplashActivity, resp?.body()?.key)
    }

    /** Refreshes the account expiry in the background. Fire-and-forget on IO; failures
     *  are ignored, so boot is never delayed. */
    private fun refreshExpiryInBackground() {
        if (!PlaylistStore.has(this)) return
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching { Catalog.accountExpiry(this@SplashActivity) }
                .getOrNull()?.let { Prefs.setLastExpiryMs(this@SplashActivity, it) }
        }
    }

    /** Validates the provisioned device with the server. Returns true when boot may continue
     *  (or validation was inconclusive and the device isn't already blocked). A 404 or a
     *  "gone" status wipes local state and forces re-pairing. Blocking statuses
     *  (suspended/blocked/disabled/unauthorized/unofficial) keep the playlist but mark the
     *  device blocked and show the unauthorized screen.
     *
     *  The request is capped at 5s via withTimeoutOrNull. */
    private suspend fun validateDevice(): Boolean {
        val resp = withContext(Dispatchers.IO) {
            runCatching { withTimeoutOrNull(5_000) { fetchPlaylist(this@SplashActivity) } }.getOrNull()
        }
        if (resp == null) {                                   // timeout / network error: fail open
            // A device already marked blocked stays blocked — keep showing the unauthorized screen.
            return if (Prefs.isDeviceBlocked(this)) { navigateBlocked(null); false } else true
        }
        if (resp.code() == 404) {                             // not known to the server → re-pair
            wipeAndRepair()
            return false
        }
        val body = resp.body() ?: run {
            // No body: stay blocked if the device already is.
            return if (Prefs.isDeviceBlocked(this)) { navigateBlocked(null); false } else true
        }
        when (body.status) {
            "active" -> {
                Prefs.setDeviceBlocked(this, false)
                body.playlist?.let {
                    PlaylistStore.save(this, it, body.expires_at)
                    Playlists.addFromDto(this, it, body.expires_at)
                }
                return true
            }
            "expired" -> {
                // Lapsed subscription: keep the saved playlist and continue.
                return true
            }
            "unpaired", "removed", "deleted", "not_found" -> {   // gone for good → re-pair
                wipeAndRepair()
                return false
            }
            "suspended", "blocked", "disabled", "unauthorized", "unofficial" -> {   // keep playlist, gate
                Prefs.setDeviceBlocked(this, true)
                navigateBlocked(body.message)
                return false
            }
            else -> {                                        // unknown status: keep the playlist
                body.playlist ?: run { wipeAndRepair(); return false }
                return true
            }
        }
    }

    /** Device no longer known server-side: clear the blocked flag, the last live channel,
     *  the saved playlists and the catalogue cache, then send the user back to pairing. */
    private fun wipeAndRepair() {
        Prefs.setDeviceBlocked(this, false)
        Prefs.clearLastLive(this)
        PlaylistStore.clear(this)
        Playlists.clear(this)
        Catalog.invalidate(this)
        navigate(DeviceActivity::class.java)
    }

    private fun navigateBlocked(message: String?) {
        if (navigated) return
        navigated = true
        startActivity(Intent(this, UnauthorizedActivity::class.java)
            .putExtra("message", message ?: getString(R.string.device_blocked)))
        finish()
    }

    private suspend fun boot() {
        if (!PlaylistStore.has(this)) { delay(1500); navigate(DeviceActivity::class.java); return }

        // Re-validate the device with the server on every start.
        if (!validateDevice()) return

        // Load the previously synced catalogue from disk
        loadFromDisk(this)

        if (Catalog.hasAnyCache(this)) {
            navigate(HomeActivity::class.java)
            return
        }

        // First run: fetch all
        binding.status.visibility = View.VISIBLE
        binding.status.text = getString(R.string.preparing_library)
        withContext(Dispatchers.IO) {
            Catalog.syncAll(this@SplashActivity) { what, current, total ->
                val label = when (what) { "Movies" -> getString(R.string.movies); "Series" -> getString(R.string.series); "Live TV" -> getString(R.string.live_tv); else -> what }
                runOnUiThread { binding.status.text = getString(R.string.syncing_fmt, label, current, total) }
            }
        }
        navigate(HomeActivity::class.java)
    }

    private fun navigate(next: Class<*>) {
        if (navigated) return; navigated = true
        startActivity(Intent(this, next)); finish()
    }
}
