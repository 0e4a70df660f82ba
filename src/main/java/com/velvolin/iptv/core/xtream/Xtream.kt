/*
 * The Xtream-Codes player API: one Retrofit service per host (player_api.php with an action),
 * built on a shared OkHttp client, plus a short-timeout variant for probing hosts.
 */
package com.velvolin.iptv.core.xtream

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.velvolin.iptv.core.Net
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Nullable fields let the reflection adapter store null when a key is absent from the JSON.
 */
data class XtCategory(val category_id: String?, val category_name: String?)
/**
 * An absent category_id key falls back to "" rather than null.
 */
data class XtLiveStream(
    val stream_id: String?, val name: String?, val stream_icon: String?, val epg_channel_id: String?,
    val tv_archive: String?, val category_id: String = "",
)
data class XtVodStream(
    val stream_id: String?, val name: String?, val stream_icon: String?, val container_extension: String?,
    val rating: String?, val added: String?, val category_id: String?,
)
data class XtSeries(
    val series_id: String?, val name: String?, val cover: String?, val plot: String?, val rating: String?,
    val last_modified: String?, val category_id: String?,
)
data class XtEpisode(val id: String?, val episode_num: String?, val title: String?, val container_extension: String?, val season: String?)
/**
 * Episode lists keyed by string; the whole map is null when the key is absent.
 */
data class XtSeriesInfo(val episodes: Map<String, List<XtEpisode>>?)
data class XtVodDetails(
    val plot: String?, val genre: String?, val releasedate: String?, val duration: String?, val rating: String?,
    val movie_image: String?, val backdrop_path: List<String>?,
)
data class XtVodInfo(val info: XtVodDetails?)
data class XtUserInfo(val auth: Int?, val status: String?, val exp_date: String?)
data class XtLogin(val user_info: XtUserInfo?)
data class XtEpgListing(
    val title: String?, val description: String?, val start_timestamp: String?, val stop_timestamp: String?,
)
data class XtEpg(val epg_listings: List<XtEpgListing>?)

/**
 * Each call sends username and password as query parameters after the fixed action. For example,
 * liveStreams("u", "p", null) requests
 * player_api.php?action=get_live_streams&username=u&password=p, because Retrofit leaves out a
 * query parameter whose value is null.
 */
interface XtreamApi {
    /**
     * With no action, player_api.php answers with the account's user_info.
     */
    @GET("player_api.php")
    suspend fun userInfo(@Query("username") user: String, @Query("password") pass: String): XtLogin

    @GET("player_api.php?action=get_live_categories")
    suspend fun liveCategories(@Query("username") user: String, @Query("password") pass: String): List<XtCategory>

    @GET("player_api.php?action=get_live_streams")
    suspend fun liveStreams(@Query("username") user: String, @Query("password") pass: String, @Query("category_id") categoryId: String?): List<XtLiveStream>

    @GET("player_api.php?action=get_vod_categories")
    suspend fun vodCategories(@Query("username") user: String, @Query("password") pass: String): List<XtCategory>

    @GET("player_api.php?action=get_vod_streams")
    suspend fun vodStreams(@Query("username") user: String, @Query("password") pass: String, @Query("category_id") categoryId: String?): List<XtVodStream>

    @GET("player_api.php?action=get_vod_info")
    suspend fun vodInfo(@Query("username") user: String, @Query("password") pass: String, @Query("vod_id") vodId: String): XtVodInfo

    @GET("player_api.php?action=get_series_categories")
    suspend fun seriesCategories(@Query("username") user: String, @Query("password") pass: String): List<XtCategory>

    @GET("player_api.php?action=get_series")
    suspend fun series(@Query("username") user: String, @Query("password") pass: String, @Query("category_id") categoryId: String?): List<XtSeries>

    @GET("player_api.php?action=get_series_info")
    suspend fun seriesInfo(@Query("username") user: String, @Query("password") pass: String, @Query("series_id") seriesId: String): XtSeriesInfo

    @GET("player_api.php?action=get_short_epg")
    suspend fun shortEpg(@Query("username") user: String, @Query("password") pass: String, @Query("stream_id") streamId: String): XtEpg

    @GET("player_api.php?action=get_simple_data_table")
    suspend fun fullEpg(@Query("username") user: String, @Query("password") pass: String, @Query("stream_id") streamId: String): XtEpg
}

object Xtream {
    /**
     * Shared with Warp, which parses its registration answer with the same instance.
     */
    val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    /**
     * Full timeouts for catalogue calls: 15 s to connect, 30 s between reads, and a retry when a
     * connection fails.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .dns(Net.resilientDns)
        .retryOnConnectionFailure(true)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** Probing only asks whether a host answers with data, so it gives up quickly. */
    private val probeClient: OkHttpClient = client.newBuilder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .build()

    private val apis = ConcurrentHashMap<String, XtreamApi>()
    private val probes = ConcurrentHashMap<String, XtreamApi>()

    /**
     * Under contention getOrPut may build a spare service, but the map keeps only one per host.
     */
    fun api(host: String): XtreamApi = apis.getOrPut(host) { create(host, client) }
    fun probeApi(host: String): XtreamApi = probes.getOrPut(host) { create(host, probeClient) }

    /**
     * Drops the idle pooled connections. probeClient comes from client.newBuilder() and shares its
     * connection pool, so probe connections are dropped too.
     */
    fun evictConnections() = client.connectionPool.evictAll()

    private fun create(host: String, http: OkHttpClient): XtreamApi = Retrofit.Builder()
        .baseUrl(host.trimEnd('/') + "/")
        .client(http)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()
        .create(XtreamApi::class.java)
}
