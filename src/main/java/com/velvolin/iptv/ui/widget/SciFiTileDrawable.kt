/*
 * A HUD-style tile background: a dark panel with cut corners and a thin accent outline.
 */
package com.velvolin.iptv.ui.widget

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * density converts dp to pixels for the cut size and the stroke width.
 */
class SciFiTileDrawable(private val density: Float) : Drawable() {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF1B2430.toInt() }
    private val edge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // A stroke width of one density unit draws a 1 dp outline.
        color = 0xFF3FA9F5.toInt(); style = Paint.Style.STROKE; strokeWidth = density
    }
    private val path = Path()

    override fun draw(canvas: Canvas) {
        val b = bounds
        // The cut is 10 dp. At density 2 each cut corner removes a 20 px diagonal.
        val cut = 10 * density
        // The single Path is reused on every draw, so it must be reset to drop the previous
        // outline.
        path.reset()
        // Only the top-left and bottom-right corners are cut. Bounds 0,0,200,100 at density 2 give
        // (20,0) (200,0) (200,80) (180,100) (0,100) (0,20).
        path.moveTo(b.left + cut, b.top.toFloat()); path.lineTo(b.right.toFloat(), b.top.toFloat())
        path.lineTo(b.right.toFloat(), b.bottom - cut); path.lineTo(b.right - cut, b.bottom.toFloat())
        path.lineTo(b.left.toFloat(), b.bottom.toFloat()); path.lineTo(b.left.toFloat(), b.top + cut)
        path.close()
        // The fill is drawn before the stroke so the outline sits on top of the panel.
        canvas.drawPath(path, fill)
        canvas.drawPath(path, edge)
    }

    /**
     * Alpha and the colour filter go to both paints so the fill and outline fade together.
     */
    override fun setAlpha(alpha: Int) { fill.alpha = alpha; edge.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { fill.colorFilter = colorFilter; edge.colorFilter = colorFilter }
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
