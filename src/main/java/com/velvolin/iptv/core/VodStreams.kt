/*
 * Fetches VOD streams from the Xtream server at the credentials' host.
 */
package com.velvolin.iptv.core

import com.velvolin.iptv.core.xtream.Xtream

suspend fun vodStreams(c: Catalog.Creds) = Xtream.api(c.host).vodStreams(c.user, c.pass, null)
