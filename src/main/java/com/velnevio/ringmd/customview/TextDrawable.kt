/*
 * Draws a single line of text with its own TextPaint, upper-cased when asked, at the left edge of
 * its bounds and centred vertically. Each setter updates the text or the paint and calls
 * invalidateSelf, so an attached view redraws. Intrinsic width and height are measured from the
 * same shown text and paint, so they follow changes to text, caps, size and typeface.
 */
package com.velnevio.ringmd.customview

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.util.TypedValue

/**
 * Drawable showing one line of text; its intrinsic size is that of the text, so set the text, size
 * and typeface before handing it to a view.
 */
class TextDrawable(context: Context) : Drawable() {

    private val metrics = context.resources.displayMetrics
    private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private var label: CharSequence = ""
    private var caps = false

    var typeface: Typeface?
        get() = paint.typeface
        set(value) {
            paint.typeface = value
            invalidateSelf()
        }

    fun setText(text: CharSequence?) {
        label = text ?: ""
        invalidateSelf()
    }

    fun setAllCaps(allCaps: Boolean) {
        caps = allCaps
        invalidateSelf()
    }

    fun setTextColor(color: Int) {
        paint.color = color
        invalidateSelf()
    }

    fun setTextSize(unit: Int, size: Float) {
        // Converts the given TypedValue unit to pixels with the display metrics, so 14 in
        // COMPLEX_UNIT_SP at a scaled density of 2 gives 28 px.
        paint.textSize = TypedValue.applyDimension(unit, size, metrics)
        invalidateSelf()
    }

    private fun shownText(): String = if (caps) label.toString().uppercase() else label.toString()

    override fun draw(canvas: Canvas) {
        // The baseline is placed so the text is centred vertically in the bounds.
        val fm = paint.fontMetrics
        // Font ascent is negative: with an ascent of -20 and a descent of 5, the baseline sits 7.5
        // px below the centre.
        val y = bounds.exactCenterY() - (fm.ascent + fm.descent) / 2
        canvas.drawText(shownText(), bounds.left.toFloat(), y, paint)
    }

    /**
     * Rounds up so fractional text widths aren't clipped: 41.3 px gives 42.
     */
    override fun getIntrinsicWidth(): Int = Math.ceil(paint.measureText(shownText()).toDouble()).toInt()

    override fun getIntrinsicHeight(): Int = paint.fontMetricsInt.let { it.descent - it.ascent }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
