/*
 * Fetches the series list from the Xtream server at the credentials' host.
 */
package com.velvolin.iptv.core

import com.velvolin.iptv.core.xtream.Xtream

suspend fun series(c: Catalog.Creds) = Xtream.api(c.host).series(c.user, c.pass, null)
