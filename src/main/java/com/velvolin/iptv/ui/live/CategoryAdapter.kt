/*
 * Shows catalog categories in a RecyclerView, with one highlighted row and an optional channel
 * count per category. The list comes from submit and the counts from setCounts, and each can be
 * replaced on its own. Counts are looked up by category id when a row is bound. The layout decides
 * where the count appears: in its own view if the layout has one, otherwise after the name. Taps
 * and long presses pass the category and its current position back to the caller.
 */
package com.velvolin.iptv.ui.live

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Catalog

/**
 * Категория с поддержкой выделения и кастомного layout (для item_category).
 * Показывает счёт каналов рядом с именем.
 */
class CategoryAdapter(
    private val itemLayout: Int = R.layout.item_category,
    private val onLongClick: ((Catalog.Category, position: Int) -> Unit)? = null,
    private val onClick: (Catalog.Category, position: Int) -> Unit
) : RecyclerView.Adapter<CategoryAdapter.VH>() {

    private val items = mutableListOf<Catalog.Category>()
    private var counts: Map<String, Int> = emptyMap()
    /**
     * Starts at 0 and submit resets it to 0, so the first row is highlighted even before any
     * selection is made.
     */
    var selected = 0
        private set

    fun submit(list: List<Catalog.Category>) {
        items.clear(); items.addAll(list)
        selected = 0
        notifyDataSetChanged()
    }

    fun setCounts(map: Map<String, Int>) {
        counts = map
        notifyDataSetChanged()
    }

    fun select(pos: Int) {
        // Returning early skips rebinding when the row is already selected; otherwise only the old
        // and new rows are refreshed.
        if (pos == selected) return
        val old = selected
        selected = pos
        notifyItemChanged(old); notifyItemChanged(pos)
    }

    /**
     * getOrNull returns null when the list is empty or the selection is past the end.
     */
    fun selectedItemId(): String? = items.getOrNull(selected)?.id

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(itemLayout, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val c = items[position]
        // A category missing from counts counts as 0, and 0 shows nothing. With counts {"a" to 5},
        // category "a" named News shows "News  (5)" in a single-text layout.
        val n = counts[c.id] ?: 0
        if (holder.count != null) {
            holder.name.text = c.name
            holder.count.text = if (n > 0) "$n" else ""
        } else {
            holder.name.text = if (n > 0) "${c.name}  ($n)" else c.name
        }
        holder.itemView.isSelected = position == selected
        holder.itemView.setOnClickListener { onClick(c, holder.bindingAdapterPosition) }
        holder.itemView.setOnLongClickListener {
            onLongClick?.invoke(c, holder.bindingAdapterPosition)
            // The long press is consumed only when a handler exists; otherwise default handling
            // continues.
            onLongClick != null
        }
    }

    override fun getItemCount() = items.size

    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        /**
         * If the layout has no cat_name view, the root view itself must be a TextView or the cast
         * fails.
         */
        val name: TextView = v.findViewById(R.id.cat_name) ?: v as TextView
        val count: TextView? = v.findViewById(R.id.cat_count)
    }
}
