/*
 * Catch-up: the categories holding channels with an archive (hidden ones left out), their archive
 * channels, and the chosen channel's past programmes; choosing one replays it through the
 * provider's timeshift URL.
 */
package com.velvolin.iptv.ui

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.Catalog.EpgEntry
import com.velvolin.iptv.core.EpgTime
import com.velvolin.iptv.core.Prefs
import com.velvolin.iptv.core.archiveMap
import com.velvolin.iptv.core.fullEpg
import com.velvolin.iptv.core.liveCategories
import com.velvolin.iptv.ui.live.CategoryAdapter
import com.velvolin.iptv.ui.live.ChannelAdapter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Programmes that ended by [now], latest first. */
private fun pastProgrammes(epg: List<EpgEntry>, now: Long) = epg.filter { it.endMs <= now }.sortedByDescending { it.startMs }

/** The replay address of [e]: its times carry the EPG offset, the provider's clock does not. */
private fun replayUrl(ctx: Context, streamId: String, e: EpgEntry) =
    Catalog.timeshiftUrl(ctx, streamId, e.startMs - EpgTime.offsetMs(ctx), (e.endMs - e.startMs) / 60_000)

/**
 * The category list drives the channel list, and a channel click loads that channel's past
 * programmes. A programme click builds its replay URL and starts playback. archive, loaded once in
 * onCreate, supplies the channels for every category.
 */
class CatchupActivity : AppCompatActivity() {
    // Category id to its archive channels; empty until the background load finishes.
    private var archive: Map<String, List<Catalog.Channel>> = emptyMap()
    // The channel picked last. It decides which EPG result may be shown and which stream a replay
    // uses.
    private var channel: Catalog.Channel? = null
    private lateinit var cats: CategoryAdapter
    private lateinit var channels: ChannelAdapter
    private lateinit var epg: RowAdapter<EpgEntry>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_catchup)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        // With the 24-hour setting a start time reads "Mon 18:30", otherwise "Mon 6:30 PM".
        val fmt = SimpleDateFormat(if (Prefs.is24h(this)) "EEE HH:mm" else "EEE h:mm a", Locale.getDefault())
        // The click lambda uses cats and channels, which are both assigned before any click can
        // happen.
        cats = CategoryAdapter { c, pos -> cats.select(pos); channels.submit(archive[c.id].orEmpty()) }
        channels = ChannelAdapter { ch, pos -> channels.select(pos); showPast(ch) }
        epg = RowAdapter(R.layout.item_epg) { v, e ->
            v.findViewById<TextView>(R.id.time).text = fmt.format(Date(e.startMs))
            v.findViewById<TextView>(R.id.title).text = e.title
            v.findViewById<TextView>(R.id.desc).text = e.desc
            v.setOnClickListener { replay(e) }
        }
        findViewById<RecyclerView>(R.id.rv_categories).list(cats)
        findViewById<RecyclerView>(R.id.rv_channels).list(channels)
        findViewById<RecyclerView>(R.id.rv_epg).list(epg)
        lifecycleScope.launch {
            val ctx = this@CatchupActivity
            // The archive map is read on the IO dispatcher so the main thread is not blocked.
            archive = withContext(Dispatchers.IO) { archiveMap(ctx) }
            // Only categories that have an archive entry are listed, and hidden categories are
            // left out.
            val shown = liveCategories(ctx, includeHidden = false).filter { it.id in archive }
            cats.submit(shown)
            // Counts are the number of archive channels in each category.
            cats.setCounts(archive.mapValues { it.value.size })
            // The first category's channels are shown on start, without marking that category as
            // selected.
            shown.firstOrNull()?.let { channels.submit(archive[it.id].orEmpty()) }
        }
    }

    // Clears the old list first, so the previous channel's programmes are not shown while the new
    // ones load.
    private fun showPast(ch: Catalog.Channel) = lifecycleScope.launch {
        channel = ch
        epg.items = emptyList()
        val ctx = this@CatchupActivity
        // A channel without an epgId is looked up with "".
        val past = pastProgrammes(withContext(Dispatchers.IO) { fullEpg(ctx, ch.epgId ?: "", ch.streamId) }, System.currentTimeMillis())
        // If another channel was picked during the load, this result is discarded so it cannot
        // overwrite the newer one.
        if (channel != ch) return@launch
        epg.items = past
        // A dialog explains an empty result, for example a channel whose guide has only upcoming
        // programmes.
        if (past.isEmpty()) AlertDialog.Builder(ctx).setTitle(R.string.replay_unavailable_title)
            .setMessage(R.string.replay_unavailable_msg).setPositiveButton(android.R.string.ok, null).show()
    }

    private fun replay(e: EpgEntry) {
        // A programme click with no channel chosen does nothing.
        val ch = channel ?: return
        // When no replay URL can be built, nothing plays. The title joins the channel name and the
        // programme title with " · ".
        replayUrl(this, ch.streamId, e)?.let { Playback.play(this, it, "${ch.name} · ${e.title}") }
    }
}
