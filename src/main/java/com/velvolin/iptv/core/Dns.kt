/*
 * Name resolution for the HTTP clients: ResilientDns asks the system resolver again after a
 * passing failure; FastDns, for stream hosts, keeps answers for a few minutes so a channel change
 * does not wait on a lookup.
 */
package com.velvolin.iptv.core

import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Dns

object ResilientDns : Dns {
    override fun lookup(hostname: String): List<InetAddress> =
        try { Dns.SYSTEM.lookup(hostname) } catch (e: UnknownHostException) { Thread.sleep(300); Dns.SYSTEM.lookup(hostname) }
}

object FastDns : Dns {
    private const val TTL_MS = 5 * 60_000L
    private val cache = ConcurrentHashMap<String, Pair<Long, List<InetAddress>>>()

    override fun lookup(hostname: String): List<InetAddress> {
        val now = System.currentTimeMillis()
        cache[hostname]?.takeIf { now - it.first < TTL_MS }?.let { return it.second }
        return ResilientDns.lookup(hostname).also { cache[hostname] = now to it }
    }
}
