/*
 * Cloudflare WARP: a VPN tunnel that carries the app's traffic past ISP blocks.
 */
package com.velvolin.iptv.core

import android.content.Context

object Warp {
    fun isUp(ctx: Context): Boolean = false
    suspend fun enable(ctx: Context): Result<Unit> = Result.failure(UnsupportedOperationException("not yet"))
    fun disable(ctx: Context) {}
}
