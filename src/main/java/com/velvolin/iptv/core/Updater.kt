/*
 * Addresses the backend hands out may be relative to its base address.
 */
package com.velvolin.iptv.core

import okhttp3.HttpUrl.Companion.toHttpUrl

object Updater {
    fun absolute(url: String): String =
        if (url.startsWith("http://") || url.startsWith("https://")) url
        else Net.baseUrl.toHttpUrl().resolve(url)?.toString() ?: url
}
