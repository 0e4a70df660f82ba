/*
 * Starts playback of a stream address: in the app's own player, or in VLC / MX Player when the
 * external-player setting names one.
 */
package com.velvolin.iptv.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.velvolin.iptv.R
import com.velvolin.iptv.core.Prefs

object Playback {
    private val externalPackages = mapOf("vlc" to "org.videolan.vlc", "mx" to "com.mxtech.videoplayer.ad")

    fun play(act: Activity, url: String, title: String) {
        val pkg = externalPackages[Prefs.externalPlayer(act)]
        if (pkg == null) {
            act.startActivity(Intent(act, PlayerActivity::class.java)
                .putExtra("url", url).putExtra("title", title))
            return
        }
        try {
            act.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*")
                .setPackage(pkg).putExtra("title", title))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(act, R.string.install_external_player, Toast.LENGTH_LONG).show()
        }
    }
}
