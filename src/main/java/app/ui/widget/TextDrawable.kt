/*
 * Draws one fixed string as a Drawable: white, anti-aliased, 15sp text centred in the current
 * bounds. The paint is set up once at construction and the text is measured then, so the intrinsic
 * size never changes. Alpha and color filter calls go straight to that paint.
 */
package app.ui.widget

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.util.TypedValue

class TextDrawable(resources: Resources, private val text: CharSequence) : Drawable() {
    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            15f,
            resources.displayMetrics
        )
    }

    /**
     * Adding 0.5 before truncating rounds the width to the nearest pixel; the height is the font's
     * recommended line spacing.
     */
    private val textWidth: Int = (paint.measureText(text, 0, text.length) + 0.5).toInt()
    private val textHeight: Int = paint.getFontMetricsInt(null)

    override fun draw(canvas: Canvas) {
        val r = bounds
        val count = text.length
        // ascent is negative, so the baseline sits half the ascent below the centre: with centerY
        // 50 and ascent -20, the baseline is at 60.
        canvas.drawText(
            text, 0, count, r.centerX().toFloat(),
            (r.centerY() - paint.ascent() / 2).toFloat(), paint
        )
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun getIntrinsicWidth(): Int = textWidth

    override fun getIntrinsicHeight(): Int = textHeight
}
