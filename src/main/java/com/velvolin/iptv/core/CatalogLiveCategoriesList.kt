/*
 * Fetches the raw live category list from the Xtream API for the given credentials.
 */
package com.velvolin.iptv.core

import com.velvolin.iptv.core.xtream.XtCategory
import com.velvolin.iptv.core.xtream.Xtream

internal suspend fun liveCategoriesList(creds: Catalog.Creds): List<XtCategory> {
    return Xtream.api(creds.host).liveCategories(creds.user, creds.pass)
}
