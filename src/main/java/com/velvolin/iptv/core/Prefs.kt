/*
 * The app's settings and small persistent state, in one SharedPreferences file. A user's choice
 * wins over the server's tuning, which wins over the built-in default.
 */
package com.velvolin.iptv.core

import android.content.Context
import android.content.SharedPreferences

object Prefs {
    private fun p(ctx: Context): SharedPreferences = ctx.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
    private fun str(ctx: Context, key: String): String? = p(ctx).getString(key, null)
    private fun put(ctx: Context, key: String, value: String?) = p(ctx).edit().putString(key, value).apply()
    private fun set(ctx: Context, key: String): Set<String> = p(ctx).getStringSet(key, null)?.toSet() ?: emptySet()

    // ── Playback ────────────────────────────────────────────────────────────
    fun liveSort(ctx: Context) = str(ctx, "live_sort") ?: "default"
    fun setLiveSort(ctx: Context, v: String) = put(ctx, "live_sort", v)
    fun mediaSort(ctx: Context) = str(ctx, "media_sort") ?: "default"
    fun setMediaSort(ctx: Context, v: String) = put(ctx, "media_sort", v)
    fun streamFormat(ctx: Context) = str(ctx, "stream_format") ?: str(ctx, "srv_stream_format") ?: "ts"
    fun setStreamFormat(ctx: Context, v: String) = put(ctx, "stream_format", v)
    fun externalPlayer(ctx: Context) = str(ctx, "external_player") ?: "internal"
    fun setExternalPlayer(ctx: Context, v: String) = put(ctx, "external_player", v)
    fun userDecoder(ctx: Context) = str(ctx, "decoder") ?: "auto"
    fun setUserDecoder(ctx: Context, v: String) = put(ctx, "decoder", v)
    /** The user's decoder unless left on auto, then the server's. */
    fun effDecoder(ctx: Context) = userDecoder(ctx).takeIf { it != "auto" } ?: str(ctx, "srv_decoder") ?: "auto"
    fun bufferMs(ctx: Context) = p(ctx).getInt("srv_buffer_ms", 2000)
    fun liveOffsetMs(ctx: Context) = p(ctx).getLong("srv_live_offset_ms", 5000L)
    fun autoPlay(ctx: Context) = p(ctx).getBoolean("auto_play", false)
    fun setAutoPlay(ctx: Context, v: Boolean) = p(ctx).edit().putBoolean("auto_play", v).apply()
    fun subtitleSize(ctx: Context) = str(ctx, "subtitle_size") ?: "normal"
    fun setSubtitleSize(ctx: Context, v: String) = put(ctx, "subtitle_size", v)
    fun epgOffsetMin(ctx: Context) = p(ctx).getInt("epg_offset_min", p(ctx).getInt("srv_epg_offset_min", 0))
    fun setEpgOffsetMin(ctx: Context, v: Int) = p(ctx).edit().putInt("epg_offset_min", v).apply()
    fun epgHost(ctx: Context) = str(ctx, "epg_host")
    fun setEpgHost(ctx: Context, v: String?) = put(ctx, "epg_host", v)

    fun setServerTuning(ctx: Context, bufferMs: Int?, liveOffsetMs: Long?, epgOffsetMin: Int?, streamFormat: String?, decoder: String?) {
        p(ctx).edit().apply {
            bufferMs?.let { putInt("srv_buffer_ms", it) }
            liveOffsetMs?.let { putLong("srv_live_offset_ms", it) }
            epgOffsetMin?.let { putInt("srv_epg_offset_min", it) }
            putString("srv_stream_format", streamFormat)
            putString("srv_decoder", decoder)
        }.apply()
    }

    // ── Look ────────────────────────────────────────────────────────────────
    fun is24h(ctx: Context) = p(ctx).getBoolean("time_24h", true)
    fun setTimeFormat(ctx: Context, is24h: Boolean) = p(ctx).edit().putBoolean("time_24h", is24h).apply()
    fun layout(ctx: Context) = str(ctx, "layout") ?: "grid"
    fun setLayout(ctx: Context, v: String) = put(ctx, "layout", v)
    /** The home style the user picked, else the one the server pushed, else the grid (0). */
    fun homeStyle(ctx: Context) = p(ctx).getInt("home_style", p(ctx).getInt("srv_theme", 0))
    fun setHomeStyle(ctx: Context, v: Int) = p(ctx).edit().putInt("home_style", v).apply()
    fun setServerTheme(ctx: Context, v: Int) = p(ctx).edit().putInt("srv_theme", v).apply()
    fun language(ctx: Context) = str(ctx, "language") ?: "system"
    fun setLanguage(ctx: Context, v: String) = put(ctx, "language", v)
    fun refreshDays(ctx: Context) = p(ctx).getInt("refresh_days", 0)
    fun setRefreshDays(ctx: Context, v: Int) = p(ctx).edit().putInt("refresh_days", v).apply()
    fun backdropUrl(ctx: Context) = str(ctx, "backdrop_url") ?: ""
    fun backdropKind(ctx: Context) = str(ctx, "backdrop_kind") ?: ""
    fun backdropSlides(ctx: Context) = str(ctx, "backdrop_slides") ?: ""
    fun setBackdrop(ctx: Context, url: String, kind: String, slidesJson: String) =
        p(ctx).edit().putString("backdrop_url", url).putString("backdrop_kind", kind).putString("backdrop_slides", slidesJson).apply()

    // ── Categories, parental control, favourites ────────────────────────────
    fun hidden(ctx: Context, section: String) = set(ctx, "hidden_$section")
    fun setHidden(ctx: Context, section: String, ids: Set<String>) = p(ctx).edit().putStringSet("hidden_$section", ids).apply()
    fun parentalCats(ctx: Context, section: String) = set(ctx, "locked_$section")
    fun setParentalCats(ctx: Context, section: String, ids: Set<String>) = p(ctx).edit().putStringSet("locked_$section", ids).apply()
    fun parentalPin(ctx: Context) = str(ctx, "parental_pin")
    fun setParentalPin(ctx: Context, v: String?) = put(ctx, "parental_pin", v)
    fun parentalResetCode(ctx: Context) = str(ctx, "parental_reset")
    fun setParentalResetCode(ctx: Context, v: String?) = put(ctx, "parental_reset", v)
    fun favorites(ctx: Context, section: String) = set(ctx, "fav_$section")
    /** Adds or removes the id; true when it is a favourite afterwards. */
    fun toggleFavorite(ctx: Context, section: String, id: String): Boolean {
        val favs = favorites(ctx, section).toMutableSet()
        val on = favs.add(id) || !favs.remove(id)
        p(ctx).edit().putStringSet("fav_$section", favs).apply()
        return on
    }
    fun lastLive(ctx: Context) = str(ctx, "last_live")
    fun setLastLive(ctx: Context, streamId: String) = put(ctx, "last_live", streamId)
    fun clearLastLive(ctx: Context) = put(ctx, "last_live", null)

    // ── Device, account, catalogue ──────────────────────────────────────────
    fun isDeviceBlocked(ctx: Context) = p(ctx).getBoolean("device_blocked", false)
    fun setDeviceBlocked(ctx: Context, v: Boolean) = p(ctx).edit().putBoolean("device_blocked", v).apply()
    fun lastExpiryMs(ctx: Context) = p(ctx).getLong("last_expiry_ms", 0L)
    fun setLastExpiryMs(ctx: Context, v: Long) = p(ctx).edit().putLong("last_expiry_ms", v).apply()
    fun catalogSavedAt(ctx: Context) = p(ctx).getLong("catalog_saved_at", 0L)
    fun setCatalogSavedAt(ctx: Context, v: Long) = p(ctx).edit().putLong("catalog_saved_at", v).apply()

    // ── Support and notices from the remote config ──────────────────────────
    fun supportQr(ctx: Context) = str(ctx, "support_qr") ?: ""
    fun supportText(ctx: Context) = str(ctx, "support_text") ?: ""
    fun setSupport(ctx: Context, enabled: Boolean, qr: String, text: String, qrImage: String) =
        p(ctx).edit().putBoolean("support_enabled", enabled).putString("support_qr", qr)
            .putString("support_text", text).putString("support_qr_image", qrImage).apply()
    fun notifSeenCount(ctx: Context, id: String) = p(ctx).getInt("notif_$id", 0)
    fun notifMarkShown(ctx: Context, id: String) = p(ctx).edit().putInt("notif_$id", notifSeenCount(ctx, id) + 1).apply()
}
