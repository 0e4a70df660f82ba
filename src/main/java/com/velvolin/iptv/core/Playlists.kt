/*
 * The active playlist (PlaylistStore) and the list of playlists saved on this device (Playlists),
 * kept as JSON in SharedPreferences.
 */
package com.velvolin.iptv.core

import android.content.Context
import com.squareup.moshi.Types
import com.velvolin.iptv.core.xtream.Xtream
import java.util.UUID

data class LocalPlaylist(
    val id: String, val name: String, val type: String?, val host: String?,
    val username: String?, val password: String?, val expiresAt: String?,
) {
    fun toDto() = PlaylistDto(name, type, host, username, password)
}

object PlaylistStore {
    private val adapter = Xtream.moshi.adapter(PlaylistDto::class.java)
    private fun p(ctx: Context) = ctx.getSharedPreferences("iptv_playlist", Context.MODE_PRIVATE)

    fun get(ctx: Context): PlaylistDto? = p(ctx).getString("dto", null)?.let { runCatching { adapter.fromJson(it) }.getOrNull() }
    fun has(ctx: Context) = get(ctx) != null
    fun expiresAt(ctx: Context): String? = p(ctx).getString("expires_at", null)
    fun save(ctx: Context, dto: PlaylistDto, expiresAt: String?) =
        p(ctx).edit().putString("dto", adapter.toJson(dto)).putString("expires_at", expiresAt).apply()
    fun clear(ctx: Context) = p(ctx).edit().clear().apply()
}

object Playlists {
    private val adapter = Xtream.moshi.adapter<List<LocalPlaylist>>(Types.newParameterizedType(List::class.java, LocalPlaylist::class.java))
    private fun p(ctx: Context) = ctx.getSharedPreferences("iptv_playlists", Context.MODE_PRIVATE)
    private fun write(ctx: Context, list: List<LocalPlaylist>) = p(ctx).edit().putString("all", adapter.toJson(list)).apply()

    fun all(ctx: Context): List<LocalPlaylist> =
        p(ctx).getString("all", null)?.let { runCatching { adapter.fromJson(it) }.getOrNull() } ?: emptyList()

    fun isActive(ctx: Context, p: LocalPlaylist) = PlaylistStore.get(ctx) == p.toDto()

    /** Makes [p] the playlist the catalogue works on. */
    fun activate(ctx: Context, p: LocalPlaylist) = PlaylistStore.save(ctx, p.toDto(), p.expiresAt)

    /** Adds the playlist, or updates the saved one with the same name (else the same host and user). */
    fun addFromDto(ctx: Context, dto: PlaylistDto, expiresAt: String?) {
        val list = all(ctx).toMutableList()
        val name = dto.name?.takeIf { it.isNotBlank() } ?: dto.username ?: "Playlist"
        val i = list.indexOfFirst { it.name == name }.takeIf { it >= 0 }
            ?: list.indexOfFirst { it.host == dto.host && it.username == dto.username }
        val entry = LocalPlaylist(list.getOrNull(i)?.id ?: UUID.randomUUID().toString(), name, dto.type, dto.host, dto.username, dto.password, expiresAt)
        if (i >= 0) list[i] = entry else list.add(entry)
        write(ctx, list)
    }

    fun update(ctx: Context, p: LocalPlaylist) = write(ctx, all(ctx).map { if (it.id == p.id) p else it })
    fun remove(ctx: Context, id: String) = write(ctx, all(ctx).filterNot { it.id == id })
    fun clear(ctx: Context) = p(ctx).edit().clear().apply()
}
