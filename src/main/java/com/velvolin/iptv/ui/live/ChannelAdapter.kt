/*
 * Shows live channels as rows with a number, logo, name, archive icon and favorite badge, with at
 * most one highlighted row. Both submit overloads replace the list and clear the selection, and
 * the second one also replaces the favorite set. setFavorites changes only the badges. Favorites
 * are matched by streamId, not by any other id. itemAt and count let callers read the current list
 * without going out of bounds.
 */
package com.velvolin.iptv.ui.live

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.dispose
import coil.request.ImageRequest
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Catalog

class ChannelAdapter(
    private val onLongClick: ((Catalog.Channel, position: Int) -> Unit)? = null,
    private val onClick: (Catalog.Channel, position: Int) -> Unit
) : RecyclerView.Adapter<ChannelAdapter.VH>() {

    private val items = mutableListOf<Catalog.Channel>()
    private var favIds: Set<String> = emptySet()
    /**
     * A value of -1 means no row is highlighted, and both submit overloads return to this state.
     */
    var selected = -1
        private set

    fun submit(list: List<Catalog.Channel>) {
        items.clear(); items.addAll(list)
        selected = -1
        notifyDataSetChanged()
    }

    fun submit(list: List<Catalog.Channel>, favs: Set<String>) {
        items.clear(); items.addAll(list)
        favIds = favs
        selected = -1
        notifyDataSetChanged()
    }

    fun setFavorites(ids: Set<String>) {
        favIds = ids
        notifyDataSetChanged()
    }

    fun select(pos: Int) {
        if (pos == selected) return
        val old = selected
        selected = pos
        // The checks keep -1 from reaching notifyItemChanged, so select(-1) clears the highlight
        // and refreshes only the old row.
        if (old >= 0) notifyItemChanged(old)
        if (pos >= 0) notifyItemChanged(pos)
    }

    fun itemAt(pos: Int) = items.getOrNull(pos)
    fun count() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val c = items[position]
        // The number is the 1-based position in the current list, so the third row shows "3", and
        // numbers shift whenever the list is replaced.
        holder.num.text = "${position + 1}"
        holder.name.text = c.name
        holder.itemView.isSelected = position == selected
        holder.archive.visibility = if (c.hasArchive) View.VISIBLE else View.GONE
        holder.favBadge.visibility = if (c.streamId in favIds) View.VISIBLE else View.GONE

        val icon = c.icon
        // A null or blank icon sets the static drawable without a network request. Otherwise the
        // placeholder is shown at once, so a recycled row never keeps the previous channel's logo
        // while the new one loads or fails.
        if (!icon.isNullOrBlank()) {
            val logo = holder.logo
            val loader = Coil.imageLoader(logo.context)
            val request = ImageRequest.Builder(logo.context)
                .data(icon)
                .target(logo)
                .placeholder(R.drawable.ic_live)
                .error(R.drawable.ic_live)
                .build()
            loader.enqueue(request)
        } else {
            // A still-pending request for the row's previous channel is cancelled first.
            holder.logo.dispose()
            holder.logo.setImageResource(R.drawable.ic_live)
        }

        // bindingAdapterPosition is read when the tap happens, not when the row is bound, so it
        // reflects any moves since binding.
        holder.itemView.setOnClickListener { onClick(c, holder.bindingAdapterPosition) }
        holder.itemView.setOnLongClickListener {
            onLongClick?.invoke(c, holder.bindingAdapterPosition)
            // Returning false when there is no handler leaves the long press unconsumed.
            onLongClick != null
        }
    }

    override fun getItemCount() = items.size

    /**
     * Every id must exist in item_channel, because these fields use non-null types.
     */
    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        val num: TextView = v.findViewById(R.id.num)
        val logo: ImageView = v.findViewById(R.id.logo)
        val name: TextView = v.findViewById(R.id.name)
        val archive: ImageView = v.findViewById(R.id.archive)
        val favBadge: ImageView = v.findViewById(R.id.fav_badge)
    }
}
