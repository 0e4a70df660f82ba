/*
 * Live TV: categories with channel counts (hidden ones left out, a Favorites row, locked ones behind
 * the PIN), the open category's channels filtered by the search box, and one player for the chosen
 * channel with its now/next and programme list. A long press toggles a favourite; the fix buttons
 * switch to a working server (fixHost) or EPG host (fixEpg). Tapping the player goes full screen.
 */
package com.velvolin.iptv.ui

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.annotation.OptIn
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.RecyclerView
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Catalog
import com.velvolin.iptv.core.Catalog.Channel
import com.velvolin.iptv.core.PlayerFactory
import com.velvolin.iptv.core.Prefs
import com.velvolin.iptv.core.fixEpg
import com.velvolin.iptv.core.fixHost
import com.velvolin.iptv.core.fullEpg
import com.velvolin.iptv.core.liveCategories
import com.velvolin.iptv.core.liveCounts
import com.velvolin.iptv.core.liveStreams
import com.velvolin.iptv.core.shortEpg
import com.velvolin.iptv.databinding.ActivityLiveBinding
import com.velvolin.iptv.ui.live.CategoryAdapter
import com.velvolin.iptv.ui.live.ChannelAdapter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(UnstableApi::class)
class LiveActivity : AppCompatActivity() {
    private lateinit var b: ActivityLiveBinding
    var player: ExoPlayer? = null
        private set
    private val cats = CategoryAdapter { c, pos -> openCategory(c, pos) }
    private val chans: ChannelAdapter = ChannelAdapter({ c, _ -> toggleFav(c) }) { c, pos -> chans.select(pos); play(c) }
    private val epg = EpgAdapter()
    private var counts = emptyMap<String, Int>()
    private var catId: String? = null
    /** Channels of the open category, before the search filter. */
    private var shown = emptyList<Channel>()
    private var current: Channel? = null
    private var epgJob: Job? = null
    private val fsBack = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() = fullScreen(false)
    }
    private val timeFmt by lazy { SimpleDateFormat(if (Prefs.is24h(this)) "HH:mm" else "h:mm a", Locale.getDefault()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityLiveBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.rvCategories.adapter = cats
        b.rvChannels.adapter = chans
        b.rvEpg.adapter = epg
        b.etSearch.doAfterTextChanged { filter() }
        b.tabHome.setOnClickListener { finish() }
        b.tabMovies.setOnClickListener { startActivity(Intent(this, VodActivity::class.java)) }
        b.tabSeries.setOnClickListener { startActivity(Intent(this, SeriesActivity::class.java)) }
        b.player.setOnClickListener { fullScreen(!b.fsRoot.isVisible) }
        b.fsRoot.setOnClickListener { fullScreen(false) }
        onBackPressedDispatcher.addCallback(this, fsBack)
        b.btnFix.setOnClickListener { fixStream() }
        b.btnFixEpg.setOnClickListener { fixGuide() }
        player = PlayerFactory.build(this).also {
            b.player.player = it
            it.addListener(object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) {
                    b.status.setText(R.string.cant_play_channel)
                    b.btnFix.isVisible = true
                }
            })
        }
        load()
    }

    private fun load() = lifecycleScope.launch {
        val list = liveCategories(this@LiveActivity, includeHidden = false) + Catalog.Category(FAV, getString(R.string.favorites))
        cats.submit(list)
        if (Catalog.isLocked(this@LiveActivity, "live", list[0].id)) openCategory(list[0], 0) else showCategory(list[0], 0)
        counts = liveCounts(this@LiveActivity)
        updateCounts()
        val want = intent.getStringExtra("stream_id") ?: if (Prefs.autoPlay(this@LiveActivity)) Prefs.lastLive(this@LiveActivity).orEmpty() else null
        want?.let { id -> (liveStreams(null, this@LiveActivity).find { it.streamId == id } ?: shown.firstOrNull())?.let(::play) }
    }

    private fun favIds() = Prefs.favorites(this, "live")

    private fun updateCounts() = cats.setCounts(counts + (FAV to favIds().size))

    private fun openCategory(c: Catalog.Category, pos: Int) {
        val go = { lifecycleScope.launch { showCategory(c, pos) }; Unit }
        if (Catalog.isLocked(this, "live", c.id)) ParentalGate.check(this, go) else go()
    }

    private suspend fun showCategory(c: Catalog.Category, pos: Int) {
        cats.select(pos)
        catId = c.id
        val list = if (c.id != FAV) liveStreams(c.id, this) else {
            val favs = favIds()
            liveStreams(null, this).filter { it.streamId in favs && !Catalog.isLocked(this, "live", it.categoryId) }
        }
        // A category chosen meanwhile wins.
        if (catId != c.id) return
        shown = list
        filter()
    }

    private fun filter() {
        val q = b.etSearch.text.toString().trim()
        val list = if (q.isEmpty()) shown else shown.filter { it.name.contains(q, ignoreCase = true) }
        chans.submit(list, favIds())
        chans.select(list.indexOfFirst { it.streamId == current?.streamId })
    }

    private fun play(c: Channel) {
        val url = Catalog.streamUrl(this, "live", c.streamId, null) ?: return
        current = c
        Prefs.setLastLive(this, c.streamId)
        b.status.text = ""
        b.btnFix.isVisible = false
        b.nowChannel.text = c.name
        b.fsTitle.text = c.name
        player?.run {
            setMediaItem(PlayerFactory.liveItem(this@LiveActivity, url))
            prepare()
            playWhenReady = true
        }
        loadEpg(c)
    }

    private fun loadEpg(c: Channel) {
        epgJob?.cancel()
        epgJob = lifecycleScope.launch {
            val short = shortEpg(this@LiveActivity, c.epgId ?: "", c.streamId)
            val full = withContext(Dispatchers.IO) { fullEpg(this@LiveActivity, c.epgId ?: "", c.streamId) }
            val now = System.currentTimeMillis()
            fun line(e: Catalog.EpgEntry?) = e?.let { "${timeFmt.format(Date(it.startMs))}  ${it.title}" }.orEmpty()
            b.nowProgram.text = line(short.getOrNull(0))
            b.nextProgram.text = line(short.getOrNull(1))
            b.fsNowTitle.text = b.nowProgram.text
            b.fsNextTitle.text = b.nextProgram.text
            b.liveProg.progress = short.firstOrNull()
                ?.let { ((now - it.startMs) * 100 / (it.endMs - it.startMs).coerceAtLeast(1)).toInt().coerceIn(0, 100) } ?: 0
            epg.items = full
            b.btnFixEpg.isVisible = short.isEmpty() && full.isEmpty()
        }
    }

    private fun toggleFav(c: Channel) {
        val on = Prefs.toggleFavorite(this, "live", c.streamId)
        Toast.makeText(this, if (on) R.string.added_fav else R.string.removed_fav, Toast.LENGTH_SHORT).show()
        if (catId == FAV) { shown = shown.filter { it.streamId in favIds() }; filter() } else chans.setFavorites(favIds())
        updateCounts()
    }

    private fun fixStream() = lifecycleScope.launch {
        if (withContext(Dispatchers.IO) { fixHost(this@LiveActivity) } != null) current?.let(::play)
    }

    private fun fixGuide() {
        val c = current ?: return
        lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) { fixEpg(this@LiveActivity, c.streamId) } != null
            Toast.makeText(this@LiveActivity, if (ok) R.string.epg_source_fixed else R.string.epg_unavailable_msg, Toast.LENGTH_SHORT).show()
            loadEpg(c)
        }
    }

    /** Full screen: the player fills the screen under the fs_root info bar. */
    private fun fullScreen(on: Boolean) {
        b.fsRoot.isVisible = on
        fsBack.isEnabled = on
        b.player.updateLayoutParams<LayoutParams> {
            topToBottom = if (on) LayoutParams.UNSET else R.id.top_divider
            topToTop = if (on) LayoutParams.PARENT_ID else LayoutParams.UNSET
            bottomToBottom = if (on) LayoutParams.PARENT_ID else LayoutParams.UNSET
            startToStart = if (on) LayoutParams.PARENT_ID else R.id.g_player
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        player?.release()
        player = null
    }

    private inner class EpgAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var items = emptyList<Catalog.EpgEntry>()
            set(v) { field = v; notifyDataSetChanged() }
        override fun getItemCount() = items.size
        override fun onCreateViewHolder(p: ViewGroup, t: Int) =
            object : RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.item_epg, p, false)) {}
        override fun onBindViewHolder(h: RecyclerView.ViewHolder, i: Int) {
            val e = items[i]
            h.itemView.findViewById<TextView>(R.id.time).text = timeFmt.format(Date(e.startMs))
            h.itemView.findViewById<TextView>(R.id.title).text = e.title
            h.itemView.findViewById<TextView>(R.id.desc).text = e.desc
        }
    }

    private companion object { const val FAV = "__fav__" }
}
