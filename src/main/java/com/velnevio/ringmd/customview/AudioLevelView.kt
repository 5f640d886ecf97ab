/*
 * Draws a row of ten oval bars as a level meter. Bars whose threshold lies below the current
 * progress use the progress color, and the rest use the default color. Colors and bar height come
 * from the AudioLevelView styled attributes, falling back to white, gray and a dimension resource.
 * Bar width is worked out in onSizeChanged from the view width and is then read by onDraw.
 * setProgress stores the level and calls invalidate so that onDraw repaints.
 */
package com.velnevio.ringmd.customview

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.velnevio.ringmd.evideodoc.R

class AudioLevelView : View {
    private var defaultColor: Int = 0
    private var barWidth: Int = 0
    private var barHeight: Int = 0
    private var barSpacing: Int = 0
    private var progress: Float = 0.toFloat()
    private var progressColor: Int = 0
    private val rectF = RectF()
    private var defaultPaint: Paint? = null
    private var progressPaint: Paint? = null

    constructor(context: Context) : super(context) {
        if (!isInEditMode) {
            init(null)
        }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        if (!isInEditMode) {
            // Resolving through the theme lets colors set in a style apply as well as those on the
            // layout tag, and init recycles the array.
            val a = context.theme.obtainStyledAttributes(
                    attrs, R.styleable.AudioLevelView, 0, 0)
            init(a)
        }
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        if (!isInEditMode) {
            val a = context.theme.obtainStyledAttributes(
                    attrs, R.styleable.AudioLevelView, defStyle, 0)
            init(a)
        }
    }

    /**
     * Defaults are set first so that any attribute missing from the array keeps them, and the
     * finally block recycles the array even if a read throws.
     */
    private fun init(array: TypedArray?) {
        val resources = resources
        progressColor = Color.WHITE
        defaultColor = Color.GRAY
        barHeight = resources.getDimensionPixelSize(R.dimen.audio_level_view_height)
        if (!isInEditMode && array != null) {
            try {
                progressColor = array.getColor(R.styleable.AudioLevelView_progressColor, progressColor)
                defaultColor = array.getColor(R.styleable.AudioLevelView_defaultColor, defaultColor)
                barHeight = array.getDimensionPixelSize(R.styleable.AudioLevelView_barHeight, barHeight)
            } finally {
                array.recycle()
            }

        }
        progressPaint = Paint()
        progressPaint!!.isAntiAlias = true
        progressPaint!!.color = progressColor
        defaultPaint = Paint()
        defaultPaint!!.isAntiAlias = true
        defaultPaint!!.color = defaultColor
        barSpacing = resources.getDimensionPixelSize(R.dimen.audio_level_view_bar_spacing)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // All bars start one spacing below the top padding and share a single row, so only left
        // and right change per bar, and the one rectF is reused instead of being allocated during
        // each draw.
        val top = paddingTop + barSpacing
        defaultPaint!!.color = defaultColor
        progressPaint!!.color = progressColor
        val left = paddingLeft
        rectF.top = top.toFloat()
        rectF.bottom = rectF.top + barHeight
        for (i in 0 until BAR_COUNT) {
            // Bar i lights when progress is greater than i × 0.1: progress 0.35 lights bars 0 to
            // 3, progress 0 lights none, and any value above 0.9 lights all ten.
            if (progress > i * BAR_VALUE) {
                rectF.left = (left + (barSpacing + barWidth) * i).toFloat()
                rectF.right = rectF.left + barWidth
                canvas.drawOval(rectF, progressPaint!!)
            } else {
                rectF.left = (left + (barSpacing + barWidth) * i).toFloat()
                rectF.right = rectF.left + barWidth
                canvas.drawOval(rectF, defaultPaint!!)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val desiredWidth = barSpacing * (BAR_COUNT - 1) + BAR_COUNT * (barSpacing * (BAR_COUNT - 1)) + paddingLeft + paddingRight
        val desiredHeight = barHeight * 3 + paddingBottom + paddingTop
        // getDefaultSize uses the desired size only for an UNSPECIFIED spec, and an AT_MOST or
        // EXACTLY spec gives the parent's size.
        setMeasuredDimension(
                View.getDefaultSize(desiredWidth, widthMeasureSpec),
                View.getDefaultSize(desiredHeight, heightMeasureSpec))
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // The width left after padding and the nine gaps is split evenly, so w = 300 with no
        // padding and spacing 10 leaves 210 and gives 21-pixel bars, and a negative result is
        // clamped to 0.
        val width = w - paddingLeft - paddingRight - barSpacing * (BAR_COUNT - 1)
        barWidth = width / BAR_COUNT
        if (barWidth < 0) barWidth = 0
    }

    /**
     * No range check is made here, and the stored value is only compared against the 0.1 steps in
     * onDraw.
     */
    fun setProgress(progress: Float) {
        this.progress = progress
        invalidate()
    }

    companion object {
        private const val BAR_COUNT = 10
        private const val BAR_VALUE = 0.1f
    }
}
