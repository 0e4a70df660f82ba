/*
 * Guide: a row per channel with its programmes from now on, each cell as wide as its remaining
 * time, the one on air marked; a channel's EPG loads when its row is first bound. Above the rows,
 * the current time and a ruler of half hours that scrolls with them. Choosing a row or a cell
 * opens the channel live.
 */
package com.velvolin.iptv.ui

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.doOnNextLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.Prefs
import com.velvolin.iptv.core.fullEpg
import com.velvolin.iptv.core.liveStreams
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class GuideActivity : AppCompatActivity() {
    private val epg = HashMap<String, List<Catalog.EpgEntry>>()
    private val rows = RowAdapter<Catalog.Channel>(R.layout.item_guide_row) { v, ch -> bind(v, ch) }
    private val now = System.currentTimeMillis()
    private val px by lazy { resources.displayMetrics.density * 4 / 60_000 }
    private var offsetX = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<RecyclerView>(R.id.rv).list(rows)
        ruler()
        lifecycleScope.launch { rows.items = liveStreams(null, this@GuideActivity) }
    }

    private fun bind(v: View, ch: Catalog.Channel) {
        v.findViewById<TextView>(R.id.channel_name).apply { text = ch.name; setOnClickListener { open(ch) } }
        val cells = v.findViewById<LinearLayout>(R.id.cells)
        cells.tag = ch.streamId
        cells.removeAllViews()
        (cells.parent as HorizontalScrollView).setOnScrollChangeListener { _, x, _, _, _ -> follow(x) }
        epg[ch.streamId]?.let { return fill(cells, ch, it) }
        lifecycleScope.launch {
            val list = withContext(Dispatchers.IO) { fullEpg(this@GuideActivity, ch.epgId ?: "", ch.streamId) }
            epg[ch.streamId] = list
            if (cells.tag == ch.streamId) fill(cells, ch, list)
        }
    }

    /** The current time, then a label at every half hour of the next 12, on the rows' scale. */
    private fun ruler() {
        val fmt = SimpleDateFormat(if (Prefs.is24h(this)) "HH:mm" else "h:mm a", Locale.getDefault())
        findViewById<TextView>(R.id.ruler_clock).text = fmt.format(Date(now))
        val cells = findViewById<LinearLayout>(R.id.ruler_cells)
        var t = now - now % 1_800_000 + 1_800_000
        cells.addView(View(this), LinearLayout.LayoutParams(((t - now) * px).toInt(), -1))
        while (t < now + 12 * 3_600_000) {
            cells.addView(TextView(this).apply { text = fmt.format(Date(t)); setTextColor(getColor(R.color.white)) },
                LinearLayout.LayoutParams((1_800_000 * px).toInt(), -1))
            t += 1_800_000
        }
    }

    /** Keeps the ruler and every row at the horizontal position a row was scrolled to. */
    private fun follow(x: Int) {
        if (x == offsetX) return
        offsetX = x
        findViewById<View>(R.id.ruler_scroll).scrollTo(x, 0)
        val rv = findViewById<RecyclerView>(R.id.rv)
        for (i in 0 until rv.childCount) rv.getChildAt(i).findViewById<View>(R.id.hscroll).scrollTo(x, 0)
    }

    /** Lays the programmes of the next 12 hours from now at 4 dp a minute, gaps kept. */
    private fun fill(cells: LinearLayout, ch: Catalog.Channel, list: List<Catalog.EpgEntry>) {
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
            }, LinearLayout.LayoutParams(((e.endMs - from) * px).toInt() - 2, -1).apply { marginStart = ((from - t) * px).toInt() + 2 })
            t = e.endMs
        }
        cells.doOnNextLayout { (cells.parent as View).scrollTo(offsetX, 0) }
    }

    private fun open(ch: Catalog.Channel) =
        startActivity(Intent(this, LiveActivity::class.java).putExtra("stream_id", ch.streamId))
}
