/*
 * Assembles ExoPlayer instances whose buffering, decoder choice and live offset come from Prefs.
 * Their network reads go through one shared OkHttp client with short timeouts. build wires
 * together a load control, a renderers factory picked by decoder mode, and a media source factory.
 * That factory's data sources choose between HTTP and RTMP on each open by URI scheme. liveItem
 * builds the matching MediaItem for live URLs, and a logging analytics listener writes track,
 * format, decoder and error events under one tag.
 */
package com.velvolin.iptv.core

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.datasource.rtmp.RtmpDataSource
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.velvolin.iptv.BuildConfig
import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.NextRenderersFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Builds a tuned ExoPlayer instance.
 *
 * What's tuned:
 *   - Buffer: 2.5s..15s, with the playback start threshold from Prefs.
 *   - Stream client: 8s connect / 15s read timeouts.
 *   - Decoder: hw, sw (ffmpeg extension preferred) or auto from Prefs.
 *   - Live offset: target offset from Prefs at a fixed playback speed.
 */
@UnstableApi
object PlayerFactory {

    /**
     * Created on first use, by build or by evictConnections, then shared by every player built
     * here, so all players draw on one connection pool.
     */
    private val streamClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            // Stream requests use the stream DNS resolver from Net.
            .dns(Net.streamDns)
            .retryOnConnectionFailure(true)
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Drop sockets held by the stream-level OkHttp client. Failures are ignored.
     */
    fun evictConnections() {
        // If no player has been built yet, this call creates the client just to clear its empty
        // pool.
        runCatching { streamClient.connectionPool.evictAll() }
    }

    fun build(
        ctx: Context,
        forceSoftware: Boolean = false
    ): ExoPlayer {
        // The arguments are the minimum buffer, the maximum buffer, the media needed before
        // playback starts and the media needed to resume after a stall. With Prefs returning 2000,
        // playback starts at 2 s buffered but resumes after a rebuffer at 1 s. Media3 rejects
        // either threshold above the 2,500 ms minimum, so a larger server value is capped there.
        // Time thresholds win over byte limits, so high-bitrate streams still fill toward 15 s.
        val lc = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                2_500,            // min buffer
                15_000,           // max buffer
                Prefs.bufferMs(ctx).coerceAtMost(2_500),
                1_000
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()
        // Decoder selection. forceSoftware overrides the Settings preference
        // so the ffmpeg extension is always preferred.
        val mode = if (forceSoftware) "sw" else Prefs.effDecoder(ctx)
        // "sw" puts the ffmpeg extension decoders ahead of platform ones. "hw" uses the plain
        // Media3 factory with extensions off, so only platform decoders are used. Any other value
        // keeps the extension decoders available but behind platform ones. Decoder fallback lets a
        // decoder that fails to initialise hand over to the next one in that order.
        val renderers: DefaultRenderersFactory = when (mode) {
            "sw" -> NextRenderersFactory(ctx)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
                .setEnableDecoderFallback(true)
            "hw" -> DefaultRenderersFactory(ctx)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
                .setEnableDecoderFallback(true)
            else -> NextRenderersFactory(ctx)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
                .setEnableDecoderFallback(true)
        }

        // HTTP requests go through the shared stream client.
        val httpFactory: DataSource.Factory = OkHttpDataSource.Factory(streamClient)
            .setUserAgent(BuildConfig.USER_AGENT)

        // rtmp:// streams are routed to the RTMP data source; everything else
        // goes through the regular data-source chain.
        val dataSourceFactory: DataSource.Factory = SchemeDataSourceFactory(
            DefaultDataSource.Factory(ctx, httpFactory),
            RtmpDataSource.Factory(),
        )
        // Every loader, whether HLS, DASH or progressive, gets its data sources through the scheme
        // router, so HTTP traffic always uses the user agent and timeouts set above.
        val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)

        // Each call makes a new player with its own load control and renderers but the same stream
        // client; the caller owns the returned player and must release it.
        return ExoPlayer.Builder(ctx, renderers)
            .setMediaSourceFactory(mediaSourceFactory)
            .setLoadControl(lc)
            .build()
            .also { it.addAnalyticsListener(DiagListener) }
    }

    /** Live MediaItem with the preferred target offset and fixed playback speed. */
    fun liveItem(ctx: Context, url: String): MediaItem =
        MediaItem.Builder()
            .setUri(url)
            .setLiveConfiguration(
                MediaItem.LiveConfiguration.Builder()
                    .setTargetOffsetMs(Prefs.liveOffsetMs(ctx))
                    .setMinPlaybackSpeed(1.0f)
                    .setMaxPlaybackSpeed(1.0f)
                    .build()
            )
            .build()

    // ---------------------------------------------------------------------

    /**
     * Creates data sources that route rtmp:// URIs to the RTMP data source
     * and everything else to the default one.
     */
    private class SchemeDataSourceFactory(
        private val default: DataSource.Factory,
        private val rtmp: DataSource.Factory,
    ) : DataSource.Factory {
        // Both underlying sources are created up front for every data source, even though only one
        // is opened per request.
        override fun createDataSource(): DataSource = SchemeDataSource(default.createDataSource(), rtmp.createDataSource())
    }

    private class SchemeDataSource(
        private val default: DataSource,
        private val rtmp: DataSource,
    ) : DataSource {
        /**
         * Starts as default, so getUri, getResponseHeaders or close called before any open go to
         * the default source.
         */
        private var active: DataSource = default

        /**
         * The listener is registered on both sources, because which one carries the transfer is
         * known only at open.
         */
        override fun addTransferListener(transferListener: TransferListener) {
            default.addTransferListener(transferListener)
            rtmp.addTransferListener(transferListener)
        }

        override fun open(dataSpec: DataSpec): Long {
            active = if (dataSpec.uri.scheme.equals("rtmp", ignoreCase = true)) rtmp else default
            return active.open(dataSpec)
        }

        /**
         * Reads and the calls below go to whichever source the last open chose.
         */
        override fun read(buffer: ByteArray, offset: Int, length: Int): Int = active.read(buffer, offset, length)
        override fun getUri(): Uri? = active.uri
        override fun getResponseHeaders(): Map<String, List<String>> = active.responseHeaders
        override fun close() = active.close()
    }

    /**
     * Logs every track/format/decoder event so we can see exactly what
     * ExoPlayer is opening, what it's selecting, and which decoders it loads.
     */
    private object DiagListener : AnalyticsListener {
        private const val TAG = "TREXDIAG"

        /**
         * Writes one line per track in each group, e.g. "AUDIO track[1] audio/mp4a-latm eng
         * selected=false supported=true". A missing language prints as nothing.
         */
        override fun onTracksChanged(
            eventTime: AnalyticsListener.EventTime,
            tracks: Tracks,
        ) {
            for (group in tracks.groups) {
                // Track types other than video, audio and text, such as metadata, are logged as
                // OTHER.
                val kind = when (group.type) {
                    C.TRACK_TYPE_VIDEO -> "VIDEO"
                    C.TRACK_TYPE_AUDIO -> "AUDIO"
                    C.TRACK_TYPE_TEXT -> "TEXT"
                    else -> "OTHER"
                }
                for (i in 0 until group.length) {
                    val f = group.getTrackFormat(i)
                    Log.d(TAG, "$kind track[$i] ${f.sampleMimeType} ${f.language ?: ""} selected=${group.isTrackSelected(i)} supported=${group.isTrackSupported(i)}")
                }
            }
        }

        override fun onVideoInputFormatChanged(
            eventTime: AnalyticsListener.EventTime,
            format: Format,
            decoderReuseEvaluation: DecoderReuseEvaluation?,
        ) {
            // Frame rate and codecs print as the Format defaults when the stream does not declare
            // them.
            Log.d(TAG, "VIDEO fmt = ${format.sampleMimeType} ${format.width}x${format.height} @${format.frameRate}fps codecs=${format.codecs}")
        }

        override fun onAudioInputFormatChanged(
            eventTime: AnalyticsListener.EventTime,
            format: Format,
            decoderReuseEvaluation: DecoderReuseEvaluation?,
        ) {
            Log.d(TAG, "AUDIO fmt = ${format.sampleMimeType} ${format.sampleRate}Hz ${format.channelCount}ch codecs=${format.codecs}")
        }

        override fun onVideoDecoderInitialized(
            eventTime: AnalyticsListener.EventTime,
            decoderName: String,
            initializedTimestampMs: Long,
            initializationDurationMs: Long,
        ) {
            Log.d(TAG, "VIDEO decoder = $decoderName")
        }

        override fun onAudioDecoderInitialized(
            eventTime: AnalyticsListener.EventTime,
            decoderName: String,
            initializedTimestampMs: Long,
            initializationDurationMs: Long,
        ) {
            Log.d(TAG, "AUDIO decoder = $decoderName")
        }

        override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: PlaybackException) {
            // With no cause, both cause fields print as null.
            Log.d(TAG, "PLAYER ERROR ${error.errorCodeName}: ${error.message}  cause=${error.cause?.javaClass?.simpleName}: ${error.cause?.message}")
        }

        override fun onVideoCodecError(eventTime: AnalyticsListener.EventTime, videoCodecError: Exception) {
            Log.d(TAG, "VIDEO codec error: ${videoCodecError.message}")
        }

        override fun onAudioCodecError(eventTime: AnalyticsListener.EventTime, audioCodecError: Exception) {
            Log.d(TAG, "AUDIO codec error: ${audioCodecError.message}")
        }

        override fun onAudioUnderrun(eventTime: AnalyticsListener.EventTime, bufferSize: Int, bufferSizeMs: Long, elapsedSinceLastFeedMs: Long) {
            // bufMs is the audio output buffer size in milliseconds, and sinceFeed is how long ago
            // the renderer last fed it.
            Log.d(TAG, "AUDIO UNDERRUN bufMs=$bufferSizeMs sinceFeed=$elapsedSinceLastFeedMs")
        }

        override fun onDroppedVideoFrames(eventTime: AnalyticsListener.EventTime, droppedFrames: Int, elapsedMs: Long) {
            // The count covers frames dropped during elapsedMs since the previous report.
            Log.d(TAG, "VIDEO dropped $droppedFrames frames in ${elapsedMs}ms")
        }
    }
}
