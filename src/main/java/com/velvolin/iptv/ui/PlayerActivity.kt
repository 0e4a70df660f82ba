/*
 * The full-screen player for movies, episodes and catch-up: a player from PlayerFactory, subtitles
 * sized by the subtitle setting, released when the screen is left.
 */
package com.velvolin.iptv.ui

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.OptIn
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView
import com.velvolin.iptv.R
import com.velvolin.iptv.core.PlayerFactory
import com.velvolin.iptv.core.Prefs

/**
 * The Media3 player calls below are marked unstable, so the opt-in covers the whole class.
 */
@OptIn(UnstableApi::class)
class PlayerActivity : AppCompatActivity() {
    /**
     * Readable from outside but set only in this class. It stays null if the url extra is missing,
     * and it is null again after onDestroy, so callers must handle null.
     */
    var player: ExoPlayer? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        // Without a url extra the screen closes before any player is built, so the player stays
        // null.
        val url = intent.getStringExtra("url") ?: return finish()
        val title = findViewById<TextView>(R.id.title)
        val buffering = findViewById<ProgressBar>(R.id.buffering)
        val view = findViewById<PlayerView>(R.id.player)
        title.text = intent.getStringExtra("title").orEmpty()
        // The small setting scales the default subtitle fraction by 0.75 and large by 1.4. Any
        // other value, including an unknown one, keeps 1. For example, small gives
        // DEFAULT_TEXT_SIZE_FRACTION × 0.75.
        val scale = when (Prefs.subtitleSize(this)) { "small" -> 0.75f; "large" -> 1.4f; else -> 1f }
        view.subtitleView?.setFractionalTextSize(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * scale)
        val p = PlayerFactory.build(this)
        player = p
        view.player = p
        // The buffering spinner shows only while the state is STATE_BUFFERING. On an error the
        // title is overwritten with the formatted error code name, and nothing here restores it.
        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                buffering.visibility = if (state == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
            }
            override fun onPlayerError(error: PlaybackException) {
                title.text = getString(R.string.playback_error_fmt, error.errorCodeName)
            }
        })
        // The item is set, then prepare starts loading, and playWhenReady lets playback begin as
        // soon as enough is buffered.
        p.setMediaItem(MediaItem.fromUri(url))
        p.prepare()
        p.playWhenReady = true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releasing frees the decoder and network resources. Clearing the field afterwards means
        // nothing reads a released player.
        player?.release()
        player = null
    }
}
