/*
 * The operator's branding from the backend (logo, accent and text colours, footer text), cached
 * so screens show it at once on the next start.
 */
package com.velvolin.iptv.core

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import coil.load
import com.velvolin.iptv.core.xtream.Xtream

object BrandManager {
    private val adapter = Xtream.moshi.adapter(Brand::class.java)
    private fun p(ctx: Context) = ctx.getSharedPreferences("iptv_brand", Context.MODE_PRIVATE)

    fun brand(ctx: Context): Brand? = p(ctx).getString("brand", null)?.let { runCatching { adapter.fromJson(it) }.getOrNull() }

    fun cache(ctx: Context, brand: Brand?) {
        if (brand != null) p(ctx).edit().putString("brand", adapter.toJson(brand)).apply()
    }

    suspend fun refresh(ctx: Context) = cache(ctx, Net.device.brand().body())

    private fun color(s: String?): Int? = s?.let { runCatching { Color.parseColor(it) }.getOrNull() }

    /** The brand's logo, when it has one; otherwise the layout's own stays. */
    fun applyLogo(view: ImageView) {
        val logo = brand(view.context)?.logo?.takeIf { it.isNotBlank() } ?: return
        view.load(Updater.absolute(logo))
    }

    fun applyAccent(view: ProgressBar) {
        color(brand(view.context)?.accent)?.let { view.indeterminateTintList = ColorStateList.valueOf(it) }
    }

    fun applyTextColor(view: TextView) {
        color(brand(view.context)?.text_color)?.let { view.setTextColor(it) }
    }

    fun footerText(ctx: Context): String? = brand(ctx)?.footer?.takeIf { it.isNotBlank() }
}
