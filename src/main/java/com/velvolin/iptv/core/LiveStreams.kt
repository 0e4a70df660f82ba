/*
 * Fetches live streams from the Xtream server at the credentials' host.
 */
package com.velvolin.iptv.core

import com.velvolin.iptv.core.xtream.Xtream

suspend fun liveStreams(c: Catalog.Creds) = Xtream.api(c.host).liveStreams(c.user, c.pass, null)
