/*
 * The app maker's backend: device registration and the playlist assigned to a device (the licence
 * check), the Xtream host pool, the remote config with branding, notice reports and the newest app
 * version.
 */
package com.velvolin.iptv.core

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

data class RegisterReq(
    val device_id: String, val key: String, val model: String, val type: String, val version: String,
    val last_expiry_ms: Long?, val host: String?,
)
data class RegisterResp(val key: String?)

/** A playlist as the backend and the local stores hold it. */
data class PlaylistDto(
    val name: String? = null, val type: String? = "xtream", val host: String? = null,
    val username: String? = null, val password: String? = null,
)
data class PlaylistResponse(val status: String?, val message: String?, val playlist: PlaylistDto?, val expires_at: String?)

data class HostDto(val url: String?)
data class HostsResponse(val hosts: List<HostDto>?)

data class Brand(val name: String? = null, val logo: String? = null, val accent: String? = null, val text_color: String? = null, val footer: String? = null)
data class SupportCfg(val enabled: Boolean = false, val qr: String = "", val text: String = "", val qr_image: String = "")
data class TuningCfg(val buffer_ms: Int? = null, val live_offset_ms: Long? = null, val epg_offset_min: Int? = null, val stream_format: String? = null, val decoder: String? = null)
data class BackdropSlideCfg(val url: String = "", val kind: String = "", val duration: Int = 0)
data class BackdropCfg(val url: String = "", val kind: String = "", val interval: Int = 8, val slides: List<BackdropSlideCfg> = emptyList())
data class AppVersion(val code: Int = 0, val name: String = "", val url: String = "", val auto: Boolean = false, val notes: String = "")
data class NoticeCfg(val id: String = "", val message: String = "", val image: String = "", val max_views: Int = 1)
data class RemoteConfig(
    val brand: Brand? = null, val support: SupportCfg? = null, val parental_reset: String? = null,
    val tuning: TuningCfg? = null, val theme: Int? = null, val backdrop: BackdropCfg? = null,
    val footer: String? = null, val app: AppVersion? = null, val notification: NoticeCfg? = null,
)
data class NoticeReport(val id: String, val device_id: String)

interface DeviceApi {
    @POST("api/device/register")
    suspend fun register(@Body req: RegisterReq): Response<RegisterResp>

    @GET("api/device/playlist")
    suspend fun playlist(@Query("device_id") deviceId: String, @Query("key") key: String): Response<PlaylistResponse>

    @GET("api/hosts")
    suspend fun hosts(): Response<HostsResponse>

    @GET("api/config")
    suspend fun config(@Query("device_id") deviceId: String): Response<RemoteConfig>

    @GET("api/brand")
    suspend fun brand(): Response<Brand>

    @POST("api/notice/report")
    suspend fun reportNotice(@Body report: NoticeReport): Response<Unit>

    @GET("api/app/latest")
    suspend fun latestApp(): Response<AppVersion>
}
