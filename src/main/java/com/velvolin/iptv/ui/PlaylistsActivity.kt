/*
 * Lists the playlists stored through Playlists, marks the one Playlists reports as active, and
 * lets the user connect to, edit or delete each one. onResume calls refresh, which rereads the
 * stored list and hands it, along with the active id, to the inner Adapter. Every change made in a
 * dialog ends by calling refresh again, so the rows and the active marker stay in step with
 * storage. Connecting activates the playlist, calls Catalog.clearCaches and restarts at
 * HomeActivity in a fresh task.
 */
package com.velvolin.iptv.ui

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.LocalPlaylist
import com.velvolin.iptv.core.Playlists
import com.velvolin.iptv.databinding.ActivityPlaylistsBinding

/** Manage locally saved playlists. */
class PlaylistsActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate. refresh first runs from onResume, which comes after onCreate, so the
     * binding is always set before it is read.
     */
    private lateinit var b: ActivityPlaylistsBinding
    private val adapter = Adapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityPlaylistsBinding.inflate(layoutInflater)
        setContentView(b.root)

        b.btnBack.setOnClickListener { finish() }
        b.btnPair.setOnClickListener {
            startActivity(Intent(this, DeviceActivity::class.java))
        }
        b.rv.layoutManager = LinearLayoutManager(this)
        b.rv.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        // Rereading on every resume picks up playlists added in DeviceActivity once the user comes
        // back.
        refresh()
    }

    private fun refresh() {
        val list = Playlists.all(this)
        b.empty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        // The adapter gets the id of the first stored playlist that Playlists marks active, or an
        // empty string when none is active, and compares each row's id against it.
        adapter.submit(list, list.firstOrNull { Playlists.isActive(this, it) }?.id ?: "")
    }

    private fun showActions(p: LocalPlaylist) {
        val active = Playlists.isActive(this, p)
        // For the active playlist the first item reads as connected with a check mark, and
        // choosing it does nothing.
        val label = if (active) "${getString(R.string.connected)} ✓" else getString(R.string.connect)
        val options = arrayOf(label, getString(R.string.edit), getString(R.string.delete))
        AlertDialog.Builder(this)
            .setTitle(p.name)
            .setItems(options) { _, which ->
                when (which) {
                    // which is the index into options, so these cases must keep the same order as
                    // the array built above.
                    0 -> if (!active) switchTo(p)
                    1 -> editPlaylist(p)
                    2 -> confirmDelete(p)
                }
            }
            .show()
    }

    private fun editPlaylist(p: LocalPlaylist) {
        // This is 18dp in pixels. At density 2.0 it gives 36px of side padding and 18px of top
        // padding.
        val pad = (18 * resources.displayMetrics.density).toInt()
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(pad, pad / 2, pad, 0)
        }
        // Builds a prefilled text field, appends it to box in call order, and returns it so the
        // Save handler can read it later.
        fun field(hint: String, value: String?, password: Boolean = false): EditText {
            val e = EditText(this).apply {
                this.hint = hint; setText(value ?: "")
                inputType = if (password)
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                else InputType.TYPE_CLASS_TEXT
            }
            box.addView(e); return e
        }
        val pName = field("Playlist name", p.name)
        val isM3u = p.type == "m3u"
        // An m3u playlist gets no credential fields, so pUser and pPass stay null and the copy
        // keeps the stored username and password.
        val pUser = if (isM3u) null else field("Username", p.username)
        val pPass = if (isM3u) null else field("Password", p.password, true)

        AlertDialog.Builder(this)
            .setTitle("Edit playlist")
            .setView(box)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Save") { _, _ ->
                val updated = p.copy(
                    name = pName.text?.toString()?.trim().orEmpty().ifEmpty { p.name },
                    username = pUser?.text?.toString()?.trim()?.ifEmpty { null } ?: p.username,
                    password = pPass?.text?.toString()?.trim()?.ifEmpty { null } ?: p.password
                )
                // A blank field keeps the old value. Clearing the name leaves p.name, and a blank
                // password keeps p.password, so credentials cannot be emptied here.
                Playlists.update(this, updated)
                // Activity is checked against the original p. If it was active, the updated copy
                // is activated and the catalog caches are cleared so later loads use the new
                // credentials.
                if (Playlists.isActive(this, p)) { Playlists.activate(this, updated); Catalog.clearCaches() }
                refresh()
            }
            .show()
    }

    private fun switchTo(p: LocalPlaylist) {
        Playlists.activate(this, p)
        Catalog.clearCaches() // drop caches from the previous playlist
        // CLEAR_TASK together with NEW_TASK empties the current task, so HomeActivity becomes the
        // only activity on the back stack.
        startActivity(
            Intent(this, HomeActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        finish()
    }

    private fun confirmDelete(p: LocalPlaylist) {
        // Both the dialog's Delete item and each row's delete button come here, so a removal
        // always asks for confirmation first.
        AlertDialog.Builder(this)
            .setTitle("Delete playlist")
            .setMessage("Remove “${p.name}” from this device?")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Delete") { _, _ -> Playlists.remove(this, p.id); refresh() }
            .show()
    }

    /**
     * The adapter is inner so its rows can call the activity's showActions, confirmDelete and
     * getString.
     */
    private inner class Adapter : RecyclerView.Adapter<Adapter.VH>() {
        private val items = mutableListOf<LocalPlaylist>()
        private var activeId = ""
        fun submit(list: List<LocalPlaylist>, active: String) {
            // Every row is rebound, because both the list and the active id may have changed.
            items.clear(); items.addAll(list); activeId = active; notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_playlist, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val p = items[position]
            val active = p.id == activeId
            holder.name.text = p.name
            // A username of "demo" gives "Xtream • demo", while a blank or null username gives
            // just "Xtream".
            val kind = if (p.type == "m3u") "M3U playlist"
            else "Xtream" + (p.username?.takeIf { it.isNotBlank() }?.let { " • $it" } ?: "")
            holder.subtitle.text = (if (active) getString(R.string.connected) else getString(R.string.tap_to_connect)) + " • " + kind
            holder.dot.visibility = if (active) View.VISIBLE else View.INVISIBLE
            // Listeners are set again on every bind so that a recycled holder acts on the playlist
            // it now shows.
            holder.itemView.setOnClickListener { showActions(p) }
            holder.delete.setOnClickListener { confirmDelete(p) }
        }

        override fun getItemCount() = items.size

        /**
         * Looks up the row's views once per holder instead of on every bind.
         */
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val name: TextView = v.findViewById(R.id.name)
            val subtitle: TextView = v.findViewById(R.id.subtitle)
            val dot: View = v.findViewById(R.id.active_dot)
            val delete: View = v.findViewById(R.id.btn_delete)
        }
    }
}
