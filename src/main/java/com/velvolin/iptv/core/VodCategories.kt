/*
 * Fetches VOD categories from the Xtream server at the credentials' host.
 */
package com.velvolin.iptv.core

import com.velvolin.iptv.core.xtream.Xtream

suspend fun vodCategories(c: Catalog.Creds) = Xtream.api(c.host).vodCategories(c.user, c.pass)
