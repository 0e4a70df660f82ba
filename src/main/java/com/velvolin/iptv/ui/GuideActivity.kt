/*
 * Guide: a row per channel with its programmes from now on, each cell as wide as its remaining
 * time, the one on air marked; a channel's EPG loads when its row is first bound. Choosing a row
 * or a cell opens the channel live.
 */
package com.velvolin.iptv.ui

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.fullEpg
import com.velvolin.iptv.core.liveStreams
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GuideActivity : AppCompatActivity() {
    private val epg = HashMap<String, List<Catalog.EpgEntry>>()
    private val rows = RowAdapter<Catalog.Channel>(R.layout.item_guide_row) { v, ch -> bind(v, ch) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<RecyclerView>(R.id.rv).list(rows)
        lifecycleScope.launch { rows.items = liveStreams(null, this@GuideActivity) }
    }

    private fun bind(v: View, ch: Catalog.Channel) {
        v.findViewById<TextView>(R.id.channel_name).apply { text = ch.name; setOnClickListener { open(ch) } }
        val cells = v.findViewById<LinearLayout>(R.id.cells)
        cells.tag = ch.streamId
        cells.removeAllViews()
        epg[ch.streamId]?.let { return fill(cells, ch, it) }
        lifecycleScope.launch {
            val list = withContext(Dispatchers.IO) { fullEpg(this@GuideActivity, ch.epgId ?: "", ch.streamId) }
            epg[ch.streamId] = list
            if (cells.tag == ch.streamId) fill(cells, ch, list)
        }
    }

    /** Lays the programmes of the next 12 hours from now at 4 dp a minute, gaps kept. */
    private fun fill(cells: LinearLayout, ch: Catalog.Channel, list: List<Catalog.EpgEntry>) {
        val now = System.currentTimeMillis()
        val px = resources.displayMetrics.density * 4 / 60_000
        var t = now
        for (e in list.filter { it.endMs > now && it.startMs < now + 12 * 3_600_000 }.sortedBy { it.startMs }) {
            val from = maxOf(e.startMs, t)
            if (e.endMs <= from) continue
            cells.addView(TextView(this).apply {
                text = e.title
                setTextColor(getColor(R.color.white))
                setSingleLine()
                ellipsize = TextUtils.TruncateAt.END
                gravity = Gravity.CENTER_VERTICAL
                setPadding(12, 0, 12, 0)
                setBackgroundResource(if (e.startMs <= now) R.drawable.guide_cell_now else R.drawable.guide_cell)
                setOnClickListener { open(ch) }
            }, LinearLayout.LayoutParams(((e.endMs - from) * px).toInt(), -1).apply { marginStart = ((from - t) * px).toInt() + 2 })
            t = e.endMs
        }
    }

    private fun open(ch: Catalog.Channel) =
        startActivity(Intent(this, LiveActivity::class.java).putExtra("stream_id", ch.streamId))
}
