/*
 * A plain RecyclerView adapter: one layout per row, filled by a bind function.
 */
package com.velvolin.iptv.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class RowAdapter<T>(private val layout: Int, private val bind: (View, T) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var items: List<T> = emptyList()
        set(v) { field = v; notifyDataSetChanged() }

    override fun getItemCount() = items.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {}
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = bind(holder.itemView, items[position])
}

/** Shows [a] as a vertical list. */
fun RecyclerView.list(a: RecyclerView.Adapter<*>) {
    layoutManager = LinearLayoutManager(context)
    adapter = a
}
