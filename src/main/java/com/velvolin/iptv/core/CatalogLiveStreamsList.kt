/*
 * Fetches raw live streams for a category. A null id and the "__all__" id both request every
 * stream.
 */
package com.velvolin.iptv.core

import com.velvolin.iptv.core.xtream.XtLiveStream
import com.velvolin.iptv.core.xtream.Xtream

internal suspend fun liveStreamsList(creds: Catalog.Creds, categoryId: String?): List<XtLiveStream> {
    return Xtream.api(creds.host)
        .liveStreams(creds.user, creds.pass, categoryId.takeIf { it != null && it != "__all__" })
}
