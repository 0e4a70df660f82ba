/*
 * Fetches series categories from the Xtream server at the credentials' host.
 */
package com.velvolin.iptv.core

import com.velvolin.iptv.core.xtream.Xtream

suspend fun seriesCategories(c: Catalog.Creds) = Xtream.api(c.host).seriesCategories(c.user, c.pass)
