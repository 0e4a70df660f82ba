package com.velvolin.iptv.core

import com.velvolin.iptv.core.Catalog.LineCheck
import com.velvolin.iptv.core.xtream.Xtream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Checks the login against the given host plus the device's host list (first 8 distinct hosts). */
suspend fun Catalog.verifyLine(host: String, user: String, pass: String): Pair<LineCheck, String?> = withContext(Dispatchers.IO) {
    val ordered = LinkedHashSet<String>()
    if (host.isNotBlank()) ordered.add(host)
    runCatching { Net.device.hosts().body()?.hosts?.forEach { it.url?.let { u -> ordered.add(u) } } }
    if (ordered.isEmpty()) return@withContext LineCheck.UNREACHABLE to null
    var sawBadCreds = false
    for (h in ordered.take(8)) {
        val ui = runCatching { Xtream.api(h).userInfo(user, pass) }.getOrNull()?.user_info ?: continue
        when (ui.auth) {
            1 -> return@withContext LineCheck.OK to h          // authenticated by the provider — login is good
            0 -> sawBadCreds = true                            // this host rejected it; try another
            else -> return@withContext LineCheck.OK to h       // missing or other `auth` value counts as OK
        }
    }
    (if (sawBadCreds) LineCheck.BAD_CREDENTIALS else LineCheck.UNREACHABLE) to null
}
