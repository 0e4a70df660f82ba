/*
 * The watch history: what was played, by kind ("movie", "ep"), newest first.
 */
package com.velvolin.iptv.core

import android.content.Context
import com.squareup.moshi.Types
import com.velvolin.iptv.core.xtream.Xtream

object Library {
    data class Item(val id: String, val name: String, val icon: String?, val at: Long, val ext: String? = null)

    private const val MAX = 50
    private val adapter = Xtream.moshi.adapter<List<Item>>(Types.newParameterizedType(List::class.java, Item::class.java))
    private fun p(ctx: Context) = ctx.getSharedPreferences("iptv_library", Context.MODE_PRIVATE)

    fun recent(ctx: Context, kind: String): List<Item> =
        p(ctx).getString(kind, null)?.let { runCatching { adapter.fromJson(it) }.getOrNull() } ?: emptyList()

    fun record(ctx: Context, kind: String, id: String, name: String, icon: String?, ext: String? = null) {
        val list = listOf(Item(id, name, icon, System.currentTimeMillis(), ext)) + recent(ctx, kind).filterNot { it.id == id }
        p(ctx).edit().putString(kind, adapter.toJson(list.take(MAX))).apply()
    }

    fun clearHistory(ctx: Context, kind: String) = p(ctx).edit().remove(kind).apply()
}
