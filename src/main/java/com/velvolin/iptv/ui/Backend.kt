/*
 * The backend calls of the boot and home screens: the playlist assigned to this device (the
 * licence check), the remote config and the report that a notice was shown.
 */
package com.velvolin.iptv.ui

import android.content.Context
import com.velvolin.iptv.core.Device
import com.velvolin.iptv.core.Net
import com.velvolin.iptv.core.NoticeCfg
import com.velvolin.iptv.core.NoticeReport
import com.velvolin.iptv.core.PlaylistResponse
import com.velvolin.iptv.core.RemoteConfig
import retrofit2.Response

/** The backend's answer about this device's playlist, or null when it could not be asked. */
suspend fun fetchPlaylist(ctx: Context): Response<PlaylistResponse>? =
    runCatching { Net.device.playlist(Device.id(ctx), Device.activationKey(ctx)) }.getOrNull()

suspend fun fetchConfig(ctx: Context): RemoteConfig? =
    runCatching { Net.device.config(Device.id(ctx)).body() }.getOrNull()

suspend fun reportNotification(n: NoticeCfg, ctx: Context) {
    runCatching { Net.device.reportNotice(NoticeReport(n.id, Device.id(ctx))) }
}
