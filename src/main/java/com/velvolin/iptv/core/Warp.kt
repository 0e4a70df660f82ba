/*
 * Cloudflare WARP: registers a WireGuard key with WARP's registration server (once; the answer is
 * kept), then brings a WireGuard tunnel up or down through the VpnService-based GoBackend. The
 * registration server's address is a setting (system property iptv.warp.reg).
 */
package com.velvolin.iptv.core

import android.content.Context
import com.velvolin.iptv.core.xtream.Xtream
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.crypto.KeyPair
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Every call goes through the one kept tunnel object and the one lazily built backend. enable uses
 * the stored wg-quick text, or runs register first when none is stored, then raises the tunnel.
 * disable lowers the tunnel, and isUp asks the backend for its state.
 */
object Warp {
    data class Endpoint(val host: String?)
    data class Peer(val public_key: String, val endpoint: Endpoint?)
    data class Addresses(val v4: String?, val v6: String?)
    data class Iface(val addresses: Addresses)
    data class RegConfig(val peers: List<Peer>, val `interface`: Iface)
    data class Registration(val config: RegConfig)

    /**
     * The system property wins when it is set; otherwise the built-in registration address is
     * used.
     */
    private val regUrl = System.getProperty("iptv.warp.reg") ?: "https://api.cloudflareclient.com/v0a2158/reg"
    private val client = OkHttpClient.Builder().dns(Net.resilientDns).build()
    /**
     * A single fixed tunnel named "warp" is handed to every getState and setState call, so all of
     * them act on the same tunnel; its state-change callback does nothing.
     */
    private val tunnel = object : Tunnel {
        override fun getName() = "warp"
        override fun onStateChange(newState: Tunnel.State) {}
    }
    private var backend: Backend? = null

    /**
     * The GoBackend is built on first use from the application context and then reused.
     */
    private fun backend(ctx: Context) = backend ?: GoBackend(ctx.applicationContext).also { backend = it }
    private fun p(ctx: Context) = ctx.getSharedPreferences("iptv_warp", Context.MODE_PRIVATE)

    /**
     * Any failure, including building the backend, reads as not up.
     */
    fun isUp(ctx: Context): Boolean = runCatching { backend(ctx).getState(tunnel) == Tunnel.State.UP }.getOrDefault(false)

    suspend fun enable(ctx: Context): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // Only the first successful enable hits the network, because register stores the text
            // under "conf" and later calls read it back. A parse or backend error becomes a failed
            // Result instead of a throw.
            val config = Config.parse((p(ctx).getString("conf", null) ?: register(ctx)).byteInputStream())
            backend(ctx).setState(tunnel, Tunnel.State.UP, config)
            Unit
        }
    }

    fun disable(ctx: Context) {
        // Errors while lowering the tunnel are dropped.
        runCatching { backend(ctx).setState(tunnel, Tunnel.State.DOWN, null) }
    }

    /** Registers a new key and keeps the resulting wg-quick configuration. */
    private fun register(ctx: Context): String {
        val keys = KeyPair()
        // The zone is forced to UTC, so the literal 'Z' suffix matches the time that is written.
        val tos = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        val body = """{"key":"${keys.publicKey.toBase64()}","install_id":"","fcm_token":"","tos":"$tos","type":"Android","locale":"en_US"}"""
        // A non-2xx answer throws from check, and that error reaches the caller as enable's failed
        // Result.
        val reg = client.newCall(Request.Builder().url(regUrl).post(body.toRequestBody("application/json".toMediaType())).build()).execute().use { r ->
            check(r.isSuccessful) { "registration: HTTP ${r.code}" }
            Xtream.moshi.adapter(Registration::class.java).fromJson(r.body!!.string())!!
        }
        // first() throws when the answer lists no peers, so nothing is stored in that case.
        val peer = reg.config.peers.first()
        val a = reg.config.`interface`.addresses
        val conf = "[Interface]\nPrivateKey = ${keys.privateKey.toBase64()}\n" +
            "Address = ${listOfNotNull(a.v4?.let { "$it/32" }, a.v6?.let { "$it/128" }).joinToString(", ")}\nDNS = 1.1.1.1\n" +
            "[Peer]\nPublicKey = ${peer.public_key}\nAllowedIPs = 0.0.0.0/0, ::/0\nEndpoint = ${peer.endpoint?.host}\n"
        // apply writes in the background; the returned text is used right away, so nothing waits
        // for the write.
        p(ctx).edit().putString("conf", conf).apply()
        return conf
    }
}
