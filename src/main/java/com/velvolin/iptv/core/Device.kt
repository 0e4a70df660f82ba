/*
 * This device's identity towards the backend: a MAC-style id and an activation key, both made
 * once and kept; a key the backend pushes replaces the local one.
 */
package com.velvolin.iptv.core

import android.content.Context
import kotlin.random.Random

object Device {
    private fun p(ctx: Context) = ctx.getSharedPreferences("iptv_device", Context.MODE_PRIVATE)

    fun id(ctx: Context): String = p(ctx).getString("id", null) ?: List(6) { Random.nextInt(256) }
        .joinToString(":") { "%02X".format(it) }.also { p(ctx).edit().putString("id", it).apply() }

    fun activationKey(ctx: Context): String = p(ctx).getString("key", null)
        ?: Random.nextInt(100_000, 1_000_000).toString().also { p(ctx).edit().putString("key", it).apply() }

    fun adoptKey(ctx: Context, key: String?) {
        if (!key.isNullOrBlank()) p(ctx).edit().putString("key", key).apply()
    }
}
