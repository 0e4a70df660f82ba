/*
 * Snapshots of the synced catalogue on disk, one JSON file per kind and playlist key, so a
 * restart shows the catalogue without fetching it again.
 */
package com.velvolin.iptv.core

import android.content.Context
import com.velvolin.iptv.core.xtream.Xtream
import java.io.File

object CatalogStore {
    data class LiveSnapshot(val savedAt: Long, val cats: List<Catalog.Category>, val chans: List<Catalog.Channel>)
    data class VodSnapshot(val savedAt: Long, val cats: List<Catalog.Category>, val movies: List<Catalog.Movie>)
    data class SeriesSnapshot(val savedAt: Long, val cats: List<Catalog.Category>, val shows: List<Catalog.Show>)

    private fun dir(ctx: Context) = File(ctx.filesDir, "catalog")
    private fun file(ctx: Context, key: String, kind: String) = File(dir(ctx), "$key-$kind.json")

    private inline fun <reified T> write(ctx: Context, key: String, kind: String, snap: T) = runCatching {
        dir(ctx).mkdirs()
        file(ctx, key, kind).writeText(Xtream.moshi.adapter(T::class.java).toJson(snap))
    }

    private inline fun <reified T> read(ctx: Context, key: String, kind: String): T? = runCatching {
        Xtream.moshi.adapter(T::class.java).fromJson(file(ctx, key, kind).readText())
    }.getOrNull()

    fun save(ctx: Context, key: String, snap: LiveSnapshot) = write(ctx, key, "live", snap)
    fun saveVod(ctx: Context, key: String, snap: VodSnapshot) = write(ctx, key, "vod", snap)
    fun saveSeries(ctx: Context, key: String, snap: SeriesSnapshot) = write(ctx, key, "series", snap)
    fun load(ctx: Context, key: String): LiveSnapshot? = read(ctx, key, "live")
    fun loadVod(ctx: Context, key: String): VodSnapshot? = read(ctx, key, "vod")
    fun loadSeries(ctx: Context, key: String): SeriesSnapshot? = read(ctx, key, "series")

    /** Deletes the snapshots of [key], or every snapshot when it is null. */
    fun clear(ctx: Context, key: String?) {
        dir(ctx).listFiles()?.filter { key == null || it.name.startsWith("$key-") }?.forEach { it.delete() }
    }
}
