/*
 * Fetches live categories from the Xtream server at the credentials' host.
 */
package com.velvolin.iptv.core

import com.velvolin.iptv.core.xtream.Xtream

suspend fun liveCategories(c: Catalog.Creds) = Xtream.api(c.host).liveCategories(c.user, c.pass)
