/*
 * The EPG time correction: the user's (or the server's) offset in minutes, as milliseconds to add
 * to the provider's programme times.
 */
package com.velvolin.iptv.core

import android.content.Context

object EpgTime {
    fun offsetMs(ctx: Context): Long = Prefs.epgOffsetMin(ctx) * 60_000L
}
