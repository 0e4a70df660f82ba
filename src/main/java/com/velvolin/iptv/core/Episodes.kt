/*
 * Flattens a series' episode map into one list, sorted by numeric season key and then by numeric
 * episode number.
 */
package com.velvolin.iptv.core

import android.content.Context
import com.velvolin.iptv.core.xtream.Xtream

/** Episodes for a series in season/episode order. */
internal suspend fun episodes(ctx: Context, seriesId: String): List<Catalog.Episode> {
    val c = Catalog.creds(ctx) ?: return emptyList()
    val info = Xtream.api(c.host).seriesInfo(c.user, c.pass, seriesId)
    return info.episodes.orEmpty().entries
        .sortedWith(compareBy({ it.key.toIntOrNull() ?: 0 })) // natural season order, not "10"<"2"
        .flatMap { (season, list) ->
            list.sortedWith(compareBy({ it.episode_num?.toIntOrNull() ?: 0 }))
                .mapNotNull { ep ->
                    val id = ep.id ?: return@mapNotNull null
                    // A missing or non-numeric episode_num becomes 0, so the episode sorts first
                    // and an untitled one is named "Episode 0".
                    val n = ep.episode_num?.toIntOrNull() ?: 0
                    // The season comes from the episode itself, else from the numeric map key,
                    // else it is 1.
                    Catalog.Episode(id, ep.title ?: "Episode $n", ep.container_extension,
                        ep.season?.toIntOrNull() ?: (season.toIntOrNull() ?: 1), n)
                }
        }
}
