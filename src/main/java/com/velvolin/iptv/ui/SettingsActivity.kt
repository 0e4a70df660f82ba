/*
 * Shows the settings screen as a grid of tiles. Each tile pairs an icon and a label with an
 * action. Most actions open a dialog that reads the current value from Prefs, preselects it, and
 * writes the picked value straight back. onCreate builds the tile list once and hands it to
 * TileAdapter, which wires each tile's click to its action. Work that needs the network or the
 * catalog runs in lifecycleScope coroutines and reports back through toasts. The parental flows
 * chain dialogs: a PIN check comes before setting a new PIN or choosing which sections and
 * categories to lock.
 */
package com.velvolin.iptv.ui

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvolin.iptv.R
import com.velvolin.iptv.core.BrandManager
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.Device
import com.velvolin.iptv.core.Library
import com.velvolin.iptv.core.Net
import com.velvolin.iptv.core.PlaylistStore
import com.velvolin.iptv.core.Playlists
import com.velvolin.iptv.core.Prefs
import com.velvolin.iptv.core.UpdateManager
import com.velvolin.iptv.core.Warp
import com.velvolin.iptv.core.fixHost
import com.velvolin.iptv.core.liveCategories
import com.velvolin.iptv.core.vodCategories
import com.velvolin.iptv.databinding.ActivitySettingsBinding
import com.velvolin.iptv.ui.widget.SciFiTileDrawable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsActivity : AppCompatActivity() {

    /**
     * One grid entry. The action runs from the click listener set in onBindViewHolder, so it runs
     * on the main thread and can open dialogs or activities directly.
     */
    private data class Tile(@DrawableRes val icon: Int, @StringRes val label: Int, val action: () -> Unit)

    /**
     * Registered as a field so registration happens during construction, before the activity
     * starts, as the Activity Result API requires. Only toggleWarp launches it, when
     * VpnService.prepare returns a consent intent. RESULT_OK continues to doEnableWarp; any other
     * result only shows a toast.
     */
    private val vpnPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r -> if (r.resultCode == RESULT_OK) doEnableWarp() else toast("VPN permission denied") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val b = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.btnBack.setOnClickListener { finish() }
        val brandFooter = BrandManager.footerText(this)
            ?: getString(R.string.copyright_fmt, applicationInfo.loadLabel(packageManager))
        b.footer.text = "${getString(R.string.mac_address)}: ${Device.id(this)}    ·    " +
            "${getString(R.string.device_key)}: ${Device.activationKey(this)}    ·    " + brandFooter
        // Brand-overridable footer text colour.
        BrandManager.applyTextColor(b.footer)
        // HUD-style tile background for the device/copyright bar.
        b.footer.background = SciFiTileDrawable(resources.displayMetrics.density)
        // Padding is set after the background because assigning a background drawable can replace
        // the view's padding with the drawable's own. At density 2.0, 28.dp becomes 56 px and
        // 11.dp becomes 22 px.
        b.footer.setPadding(28.dp, 11.dp, 28.dp, 11.dp)

        // List order is grid order. The GridLayoutManager fills rows left to right, so with 3
        // columns the fourth tile starts the second row.
        val tiles = listOf(
            Tile(R.drawable.ic_add, R.string.s_add_playlist) { startActivity(Intent(this, DeviceActivity::class.java)) },
            Tile(R.drawable.ic_lock, R.string.s_parental) { parental() },
            Tile(R.drawable.ic_lock, R.string.s_parental_lock) { parentalLock() },
            Tile(R.drawable.ic_guide, R.string.s_change_playlist) { startActivity(Intent(this, PlaylistsActivity::class.java)) },
            Tile(R.drawable.ic_refresh, R.string.s_reload) { reloadPlaylist() },
            Tile(R.drawable.ic_clock, R.string.s_auto_refresh) {
                val labels = arrayOf(getString(R.string.refresh_manual), getString(R.string.refresh_1d),
                    getString(R.string.refresh_3d), getString(R.string.refresh_1w), getString(R.string.refresh_1m))
                // days is parallel to labels. A stored 7 gives index 3 ("1 week" label). A stored
                // value missing from the list gives indexOf -1, which is coerced to 0, so Manual
                // is preselected.
                val days = arrayOf(0, 1, 3, 7, 30)
                choose(R.string.s_auto_refresh, labels, days.indexOf(Prefs.refreshDays(this)).coerceAtLeast(0)) { i ->
                    Prefs.setRefreshDays(this, days[i])
                }
            },
            Tile(R.drawable.ic_globe, R.string.s_change_language) { chooseLanguage() },
            Tile(R.drawable.ic_layout, R.string.s_change_layout) {
                // Only the exact string "list" preselects the second option. Any other stored
                // value, including an unknown one, shows grid as current.
                choose(R.string.s_change_layout, arrayOf(getString(R.string.layout_grid), getString(R.string.layout_list)),
                    if (Prefs.layout(this) == "list") 1 else 0) { i -> Prefs.setLayout(this, if (i == 1) "list" else "grid") }
            },
            Tile(R.drawable.ic_layout, R.string.s_theme) {
                // The home style is stored as the option index itself (0 to 4) and passed as the
                // preselection without a range check.
                choose(R.string.s_theme, arrayOf(getString(R.string.theme_grid), getString(R.string.theme_cluster),
                    getString(R.string.theme_hero), getString(R.string.theme_list), getString(R.string.theme_backdrop)),
                    Prefs.homeStyle(this)) { i -> Prefs.setHomeStyle(this, i) }
            },
            Tile(R.drawable.ic_eye_off, R.string.s_hide_live) { hideCats("live") },
            Tile(R.drawable.ic_eye_off, R.string.s_hide_vod) { hideCats("vod") },
            Tile(R.drawable.ic_eye_off, R.string.s_hide_series) { hideCats("series") },
            Tile(R.drawable.ic_trash, R.string.s_clear_live) { clearHistory("live") },
            Tile(R.drawable.ic_trash, R.string.s_clear_movies) { clearHistory("movie") },
            Tile(R.drawable.ic_trash, R.string.s_clear_series) { clearHistory("series") },
            Tile(R.drawable.ic_sort, R.string.s_live_sort) {
                // "name" maps to index 1; every other stored value shows as default. A pick writes
                // back either "name" or "default".
                choose(R.string.s_live_sort, arrayOf(getString(R.string.sort_default), getString(R.string.sort_name)),
                    if (Prefs.liveSort(this) == "name") 1 else 0) { i -> Prefs.setLiveSort(this, if (i == 1) "name" else "default") }
            },
            Tile(R.drawable.ic_live, R.string.s_stream_format) {
                // keys and labels must stay in the same order, because the picked index is used to
                // look up the stored key. An unknown stored format preselects "ts".
                val keys = arrayOf("ts", "m3u8", "auto")
                val labels = arrayOf("TS", "M3U8", getString(R.string.dev_auto))
                choose(R.string.s_stream_format, labels, keys.indexOf(Prefs.streamFormat(this)).coerceAtLeast(0)) { i -> Prefs.setStreamFormat(this, keys[i]) }
            },
            Tile(R.drawable.ic_launch, R.string.s_external) {
                // Same parallel-array pattern as the stream format. An unrecognised stored player
                // preselects "internal".
                val keys = arrayOf("internal", "vlc", "mx")
                val labels = arrayOf(getString(R.string.player_internal), "VLC", "MX Player")
                choose(R.string.s_external, labels, keys.indexOf(Prefs.externalPlayer(this)).coerceAtLeast(0)) { i -> Prefs.setExternalPlayer(this, keys[i]) }
            },
            Tile(R.drawable.ic_live, R.string.s_decoder) {
                // Stored decoder values are "hw", "sw" or "auto". Anything else shows as Auto, and
                // index 0 writes back "auto".
                choose(R.string.s_decoder, arrayOf(getString(R.string.dec_auto), getString(R.string.dec_hardware), getString(R.string.dec_software)),
                    when (Prefs.userDecoder(this)) { "hw" -> 1; "sw" -> 2; else -> 0 }) { i -> Prefs.setUserDecoder(this, when (i) { 1 -> "hw"; 2 -> "sw"; else -> "auto" }) }
            },
            Tile(R.drawable.ic_live, R.string.s_automatic) {
                // The options are fixed English labels, not string resources. Index 1 stores true.
                choose(R.string.s_automatic, arrayOf("Off", "On"), if (Prefs.autoPlay(this)) 1 else 0) { i -> Prefs.setAutoPlay(this, i == 1) }
            },
            Tile(R.drawable.ic_clock, R.string.s_time_format) {
                // Index 1 means 24-hour, and the boolean i == 1 is what gets stored.
                choose(R.string.s_time_format, arrayOf(getString(R.string.fmt_12h), getString(R.string.fmt_24h)), if (Prefs.is24h(this)) 1 else 0) { i -> Prefs.setTimeFormat(this, i == 1) }
            },
            Tile(R.drawable.ic_cc, R.string.s_subtitle) {
                // Unlike the other pickers, an unknown stored size preselects the middle option
                // "normal" (index 1) rather than index 0.
                val keys = arrayOf("small", "normal", "large")
                val labels = arrayOf(getString(R.string.sub_small), getString(R.string.sub_normal), getString(R.string.sub_large))
                choose(R.string.s_subtitle, labels, when (Prefs.subtitleSize(this)) { "small" -> 0; "large" -> 2; else -> 1 }) { i -> Prefs.setSubtitleSize(this, keys[i]) }
            },
            // Timezone correction for EPG labels in minutes, 0 = device clock.
            Tile(R.drawable.ic_clock, R.string.s_epg_offset) {
                // vals is parallel to labels. A stored -60 gives index 6, shown as "-1h". An
                // unlisted offset such as 45 preselects device time, but stays stored until the
                // user picks something.
                val vals = intArrayOf(0, 30, 60, 120, 180, -30, -60, -120, -180)
                val labels = arrayOf(getString(R.string.epg_device_time), "+30m", "+1h", "+2h", "+3h", "-30m", "-1h", "-2h", "-3h")
                choose(R.string.s_epg_offset, labels, vals.indexOf(Prefs.epgOffsetMin(this)).coerceAtLeast(0)) { i -> Prefs.setEpgOffsetMin(this, vals[i]) }
            },
            Tile(R.drawable.ic_refresh, R.string.s_update) { UpdateManager.check(this) },
            Tile(R.drawable.ic_wrench, R.string.s_fix_stream) { fixStreaming() },
            Tile(R.drawable.ic_shield, R.string.s_warp) { toggleWarp() },
            Tile(R.drawable.ic_person, R.string.s_account) { account() }
        )
        // 4 columns on wide screens, 3 otherwise
        val columns = if (resources.configuration.screenWidthDp >= 720) 4 else 3
        // The 720dp threshold is read once at creation. A configuration change only takes effect
        // when the activity is recreated.
        b.rv.layoutManager = GridLayoutManager(this, columns)
        b.rv.adapter = TileAdapter(tiles)
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, including the first one after onCreate. UpdateManager can
        // therefore continue an update started by the update tile once the user returns to this
        // screen.
        UpdateManager.resumeIfPending(this)
    }

    /**
     * Shared single-choice picker. Tapping an item calls onPick with its index and then dismisses,
     * so a choice is saved immediately with no confirm button. Cancel closes without writing
     * anything. A current value of -1 shows no item checked.
     */
    private fun choose(title: Int, options: Array<String>, current: Int, onPick: (Int) -> Unit) {
        AlertDialog.Builder(this).setTitle(title).setSingleChoiceItems(options, current) { dlg, i ->
            onPick(i); dlg.dismiss()
        }.setNegativeButton(R.string.cancel, null).show()
    }

    private fun chooseLanguage() {
        // codes is parallel to labels. An unknown stored language preselects "system".
        val codes = arrayOf("system", "en", "ar", "fr", "es")
        val labels = arrayOf(getString(R.string.follow_system), "English", "العربية", "Français", "Español")
        val cur = codes.indexOf(Prefs.language(this)).coerceAtLeast(0)
        AlertDialog.Builder(this).setTitle(R.string.language).setSingleChoiceItems(labels, cur) { dlg, i ->
            dlg.dismiss()
            val code = codes[i]
            Prefs.setLanguage(this, code)
            // "system" maps to an empty locale list, which makes AppCompat follow the device
            // language. Other codes are applied as single language tags. The code is also kept in
            // Prefs.
            AppCompatDelegate.setApplicationLocales(
                if (code == "system") LocaleListCompat.getEmptyLocaleList() else LocaleListCompat.forLanguageTags(code)
            )
        }.setNegativeButton(R.string.cancel, null).show()
    }

    /**
     * Per-category hide. Recursive so "Select All" flips every box and shows
     * checked; "Clear All" unchecks them.
     */
    fun hideCats(section: String, preset: Set<String>? = null) {
        // Runs in lifecycleScope, so the category fetch is cancelled if the activity is destroyed.
        // includeHidden = true keeps the hidden categories in the list, so they can be unticked.
        lifecycleScope.launch {
            val cats = when (section) {
                "live" -> liveCategories(this@SettingsActivity, includeHidden = true)
                "vod" -> Catalog.vodCategories(this@SettingsActivity, includeHidden = true)
                else -> Catalog.seriesCategories(this@SettingsActivity, includeHidden = true)
            }
            // With no categories, only a toast appears and no dialog opens.
            if (cats.isEmpty()) { toast("No categories"); return@launch }
            val items = cats.map { it.name }.toTypedArray()
            // When the neutral button reopens this method, preset replaces the stored set for the
            // new dialog. Nothing is written to Prefs until Save is pressed.
            val hidden = (preset ?: Prefs.hidden(this@SettingsActivity, section)).toMutableSet()
            val checked = BooleanArray(cats.size) { cats[it].id in hidden }
            // allChecked is computed once, when the dialog opens, and decides the neutral button.
            // For example, with 3 categories all hidden, the button reads Clear All and reopens
            // with an empty preset. After unticking one box, the button still clears, because the
            // label is not recalculated.
            val allChecked = cats.all { it.id in hidden }
            AlertDialog.Builder(this@SettingsActivity)
                .setTitle("Hide categories")
                .setMultiChoiceItems(items, checked) { _, i, isOn ->
                    if (isOn) hidden.add(cats[i].id) else hidden.remove(cats[i].id)
                }
                .setPositiveButton(R.string.save) { _, _ ->
                    Prefs.setHidden(this@SettingsActivity, section, hidden)
                    // The set saved here includes every box toggled in the dialog, because the
                    // multi-choice listener edits hidden in place.
                    toast(getString(R.string.done))
                }
                .setNeutralButton(if (allChecked) R.string.clear_all else R.string.select_all) { _, _ ->
                    hideCats(section, if (allChecked) emptySet() else cats.map { it.id }.toSet())
                }
                .setNegativeButton(R.string.cancel, null).show()
        }
    }

    /**
     * Live history is the last-live entry in Prefs. Movies and series are cleared in Library under
     * the keys "movie" and "ep". An unrecognised section clears nothing but still shows the
     * cleared toast.
     */
    private fun clearHistory(section: String) {
        when (section) {
            "live" -> Prefs.clearLastLive(this)
            "movie" -> Library.clearHistory(this, "movie")
            "series" -> Library.clearHistory(this, "ep")
        }
        // The toast uses a string resource, so it is built here directly rather than through
        // toast(String).
        Toast.makeText(this, R.string.cleared, Toast.LENGTH_SHORT).show()
    }

    private fun reloadPlaylist() {
        val all = Playlists.all(this)
        // With no saved playlists, nothing is fetched and the screen stays open.
        if (all.isEmpty()) { toast(getString(R.string.no_playlist_yet)); return }
        // The active username is remembered because the loop below activates every playlist in
        // turn. It is used to switch back afterwards.
        val activeUser = PlaylistStore.get(this)?.username
        toast("Reloading ${all.size} playlist(s)…")
        lifecycleScope.launch {
            // 1) re-pull the online list; on failure still refresh what is saved
            val r = try {
                // Any exception, including a network failure, becomes null. The saved playlists
                // are then refreshed without the online list.
                Net.device.playlist(Device.id(this@SettingsActivity), Device.activationKey(this@SettingsActivity))
            } catch (_: Throwable) { null }
            val body = r?.body()
            // The online playlist is merged only when the status is exactly "active" and a
            // playlist is present. An expired or empty response leaves the saved list unchanged.
            if (body != null && body.status == "active" && body.playlist != null) {
                Playlists.addFromDto(this@SettingsActivity, body.playlist, body.expires_at)
            }
            // 2) re-fetch every saved playlist's real data + catalog
            withContext(Dispatchers.IO) {
                // Catalog works on the active playlist, so each one is activated, invalidated and
                // synced in turn on the IO dispatcher. runCatching keeps one failing playlist from
                // stopping the rest.
                Playlists.all(this@SettingsActivity).forEach { p ->
                    Playlists.activate(this@SettingsActivity, p)
                    Catalog.invalidate(this@SettingsActivity)
                    runCatching { Catalog.syncAll(this@SettingsActivity) }
                }
                // finish on the playlist that was active before the reload
                Playlists.all(this@SettingsActivity).firstOrNull { it.username == activeUser }
                    ?.let { Playlists.activate(this@SettingsActivity, it) }
            }
            // Runs back on the main thread after the IO block. Caches are dropped and the EPG host
            // is reset to null so it is resolved again.
            Catalog.clearCaches()
            Prefs.setEpgHost(this@SettingsActivity, null)
            // CLEAR_TASK with NEW_TASK discards the current back stack, so HomeActivity starts
            // fresh on the reloaded data. finish then closes this screen.
            startActivity(Intent(this@SettingsActivity, HomeActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
            finish()
        }
    }

    // ---- Cloudflare WARP --------------------------------------------------
    private fun toggleWarp() {
        // If the Warp tunnel is already up, the tile turns it off and stops here.
        if (Warp.isUp(this)) { Warp.disable(this); toast("WARP off"); return }
        // prepare returns null when VPN consent is already granted, which goes straight to
        // doEnableWarp. Otherwise the system consent screen is launched and its result arrives in
        // vpnPermission.
        val intent = VpnService.prepare(this)
        if (intent != null) vpnPermission.launch(intent) else doEnableWarp()
    }

    private fun doEnableWarp() {
        toast("Connecting WARP…")
        lifecycleScope.launch {
            // enable returns a Result. On failure the exception's message is shown, or the word
            // "error" when there is none.
            val result = Warp.enable(this@SettingsActivity)
            toast(if (result.isSuccess) "WARP on" else "WARP failed: ${result.exceptionOrNull()?.message ?: "error"}")
        }
    }

    /**
     * Sets or changes the parental PIN. With a PIN already set, the current PIN
     * (or the reset code) is asked for first; the dialog also offers "Forgot PIN?".
     */
    private fun parental() {
        val current = Prefs.parentalPin(this)
        // Change-PIN is gated by the existing PIN or the forgotten-PIN reset code.
        if (!current.isNullOrEmpty()) {
            // This field uses text-password input, while the other PIN fields use number-password
            // input.
            val input = EditText(this).apply {
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD; hint = "Enter current PIN"
            }
            val dlg = AlertDialog.Builder(this).setTitle(R.string.s_parental)
                .setMessage("Enter your current PIN to change it.").setView(pad(input))
                .setPositiveButton(R.string.cont) { _, _ ->
                    val v = input.text.toString().trim()
                    // The reset code only counts when it is non-blank, so a blank stored code can
                    // never match.
                    val code = Prefs.parentalResetCode(this).takeIf { !it.isNullOrBlank() }
                    // Empty input is always rejected. Otherwise either the current PIN or the
                    // reset code leads to promptSetPin.
                    if (v.isNotEmpty() && (v == current || v == code)) promptSetPin() else toast("Wrong PIN")
                }.setNegativeButton(R.string.cancel, null)
            // The builder is given to ParentalGate.showWithForgot instead of being shown here.
            // That method's callback also leads to promptSetPin.
            ParentalGate.showWithForgot(this, dlg) { promptSetPin() }
            return
        }
        // With no PIN stored, a new one can be set without any check.
        promptSetPin()
    }

    /**
     * Picks which categories are locked behind the parental PIN. Needs the
     * current PIN; without one, offers to set a PIN first.
     */
    private fun parentalLock() {
        val current = Prefs.parentalPin(this)
        if (!current.isNullOrEmpty()) {
            val input = EditText(this).apply {
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                hint = "Enter current PIN"
            }
            AlertDialog.Builder(this).setTitle(R.string.s_parental_lock)
                .setView(pad(input))
                .setPositiveButton(R.string.cont) { _, _ ->
                    val v = input.text.toString().trim()
                    // Here only an exact match with the current PIN opens the section chooser.
                    if (v == current) chooseLockSection() else toast("Wrong PIN")
                }.setNegativeButton(R.string.cancel, null).show()
        } else {
            // With no PIN, categories cannot be locked. The only way forward is setting a PIN.
            AlertDialog.Builder(this).setTitle(R.string.s_parental_lock)
                .setMessage("Set a parental PIN first, then choose which categories to lock.")
                .setPositiveButton("Set PIN") { _, _ -> promptSetPin() }
                .setNegativeButton(R.string.cancel, null).show()
        }
    }

    private fun chooseLockSection() {
        val labels = arrayOf(getString(R.string.live_tv), getString(R.string.movies), getString(R.string.series))
        val keys = arrayOf("live", "vod", "series")
        // keys is parallel to labels. Tapping a section closes this list and opens the category
        // dialog for that key.
        AlertDialog.Builder(this).setTitle(R.string.s_parental_lock).setItems(labels) { _, i -> lockCats(keys[i]) }.show()
    }

    /**
     * Works like hideCats but reads and writes the parental category set. There is no select-all
     * button.
     */
    private fun lockCats(section: String) {
        lifecycleScope.launch {
            val cats = when (section) {
                "live" -> liveCategories(this@SettingsActivity, includeHidden = true)
                "vod" -> Catalog.vodCategories(this@SettingsActivity, includeHidden = true)
                else -> Catalog.seriesCategories(this@SettingsActivity, includeHidden = true)
            }
            if (cats.isEmpty()) { toast("No categories"); return@launch }
            val items = cats.map { it.name }.toTypedArray()
            // Stored locked ids that no longer match a fetched category stay in the set and are
            // saved back unchanged.
            val locked = Prefs.parentalCats(this@SettingsActivity, section).toMutableSet()
            val checked = BooleanArray(cats.size) { cats[it].id in locked }
            AlertDialog.Builder(this@SettingsActivity)
                .setTitle("Lock categories (PIN)")
                .setMultiChoiceItems(items, checked) { _, i, isOn ->
                    if (isOn) locked.add(cats[i].id) else locked.remove(cats[i].id)
                }
                .setPositiveButton(R.string.save) { _, _ ->
                    Prefs.setParentalCats(this@SettingsActivity, section, locked)
                    // Save writes the set as edited in place by the checkbox listener. Cancel
                    // discards those edits.
                    toast(getString(R.string.done))
                }
                .setNegativeButton(R.string.cancel, null).show()
        }
    }

    private fun promptSetPin() {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = "New 4-digit PIN (empty = turn off)"
        }
        AlertDialog.Builder(this).setTitle(R.string.s_parental).setView(pad(input))
            .setPositiveButton(R.string.save) { _, _ ->
                val v = input.text.toString().trim()
                // Input is trimmed. Empty input stores null, which parental and parentalLock treat
                // as "no PIN", turning the lock off. Any non-empty text is stored as typed.
                Prefs.setParentalPin(this, v.ifEmpty { null })
                toast(getString(R.string.done))
            }.setNegativeButton(R.string.cancel, null).show()
    }

    private fun fixStreaming() {
        // The "…" toast serves as a progress hint while fixHost runs.
        toast("…")
        lifecycleScope.launch {
            // fixHost returns the host it switched to, or null when none worked. Only null versus
            // non-null decides the message.
            val host = fixHost(this@SettingsActivity)
            toast(if (host != null) "Switched to a working server" else "No working server found")
        }
    }

    /** Account sheet: account status + username/password. */
    private fun account() {
        val dto = PlaylistStore.get(this)
        // The status first shows the "checking" text. The coroutine below overwrites it once the
        // server answers.
        val status = TextView(this).apply {
            setTextColor(getColor(R.color.color_yellow)); textSize = 15f
            setPadding(0, 0, 0, 8.dp); text = getString(R.string.expiry_checking)
        }
        val user = EditText(this).apply { hint = "Username"; setText(dto?.username ?: ""); inputType = InputType.TYPE_CLASS_TEXT }
        val pass = EditText(this).apply { hint = "Password"; setText(dto?.password ?: ""); inputType = InputType.TYPE_CLASS_TEXT }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(20.dp, 8.dp, 20.dp, 0)
            addView(status); addView(user); addView(pass)
        }
        // The dialog appears before the network check finishes. The status TextView is updated
        // while the dialog is already visible.
        AlertDialog.Builder(this).setTitle(R.string.s_account).setView(box)
            .setPositiveButton(R.string.save) { _, _ ->
                val cur = PlaylistStore.get(this) ?: return@setPositiveButton
                // copy keeps every other field of the stored playlist. Only the trimmed username
                // and password change.
                val updated = cur.copy(username = user.text.toString().trim(), password = pass.text.toString().trim())
                val exp = PlaylistStore.expiresAt(this)
                // The existing expiry is kept. The update is written to PlaylistStore and also
                // passed to Playlists so the saved list matches.
                PlaylistStore.save(this, updated, exp)
                Playlists.addFromDto(this, updated, exp)
                toast(getString(R.string.done))
            }.setNegativeButton(R.string.cancel, null).show()
        lifecycleScope.launch {
            try {
                val body = Net.device.playlist(
                    Device.id(this@SettingsActivity), Device.activationKey(this@SettingsActivity)
                ).body()
                // A missing body counts as inactive, and a missing expiry shows as "—".
                val active = body?.status == "active"
                val date = body?.expires_at ?: "—"
                // For an active account with expires_at "D", the status reads the active label
                // with a bullet, then a separator, then D.
                status.text = "${if (active) "● ${getString(R.string.expiry_active)}" else "● ${getString(R.string.expiry_inactive)}"}  ·  $date"
            } catch (_: Throwable) { status.text = getString(R.string.expiry_checking) }
        }
    }

    /**
     * Wraps a dialog field in a LinearLayout with 20dp side and 8dp top padding, so it is not
     * flush with the dialog edges.
     */
    private fun pad(v: View) = LinearLayout(this).apply { setPadding(20.dp, 8.dp, 20.dp, 0); addView(v) }
    /**
     * The result is truncated toward zero. At density 1.5, 11.dp is 16.5, which becomes 16 px.
     */
    private val Int.dp get() = (this * resources.displayMetrics.density).toInt()
    /**
     * Shows a short toast. The coroutines call it after resuming on the main thread.
     */
    fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    /**
     * An inner class so it can read the activity's resources for the tile background.
     */
    private inner class TileAdapter(private val items: List<Tile>) : RecyclerView.Adapter<TileAdapter.VH>() {
        override fun onCreateViewHolder(p: ViewGroup, vt: Int) = VH(
            LayoutInflater.from(p.context).inflate(R.layout.item_setting_tile, p, false).apply {
                // Each tile view gets its own SciFiTileDrawable instance rather than sharing one.
                background = SciFiTileDrawable(this@SettingsActivity.resources.displayMetrics.density)
            }
        )
        override fun onBindViewHolder(h: VH, pos: Int) {
            // The click listener is replaced on every bind, so a recycled view always runs the
            // action of the tile now bound to it.
            val t = items[pos]; h.icon.setImageResource(t.icon); h.label.setText(t.label); h.itemView.setOnClickListener { t.action() }
        }
        override fun getItemCount() = items.size
        // Holds the icon and label views found once at creation, so binding does not search the
        // view tree again.
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val icon: ImageView = v.findViewById(R.id.icon); val label: TextView = v.findViewById(R.id.label)
        }
    }
}
