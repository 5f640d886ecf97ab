/*
 * Text view that sets a custom font from XML attributes. Once auto-shrink values are set, it
 * lowers its text size after layout whenever the text wraps onto more lines than allowed. Each
 * onLayout that finds too many lines reduces the size and posts a new layout request, so the check
 * repeats until the text fits or the minimum size is reached.
 */
package com.velnevio.ringmd.customview

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView
import com.velnevio.ringmd.evideodoc.R
import app.util.FontManager

/**
 * TextView that applies a custom font and can shrink its text to fit a number of lines.
 */
class RingTextView : AppCompatTextView {
    private var maxLineForAutoShrink = 0
    private var minFontSizeForAutoShrink = 0f
    /**
     * Posted rather than called directly so the new layout runs after the current layout pass
     * returns.
     */
    private val delayRequestLayoutRunnable = Runnable { requestLayout() }

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        if (!isInEditMode && attrs != null) {
            val a = context.theme.obtainStyledAttributes(attrs, R.styleable.RingTextView, 0, 0)
            try {
                applyFont(a.getString(0) ?: "OpenSans-Regular.ttf")
            } finally {
                a.recycle()
            }
        }
    }

    fun applyFont(name: String) {
        FontManager.applyFont(this, name)
    }

    /**
     * max is the allowed line count, and 0 or less disables shrinking; min is a floor in pixels,
     * matching the pixel unit used when the size is applied.
     */
    fun setAutoShrinkValues(max: Int, min: Float) {
        maxLineForAutoShrink = max
        minFontSizeForAutoShrink = min
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val countLines = lineCount
        // Runs only when shrinking is enabled and lineCount is greater than the limit.
        if (1 <= maxLineForAutoShrink && countLines - 1 >= maxLineForAutoShrink) {
            // first calculate the text width
            val layout = layout
            val paint = paint
            val text: CharSequence = text;
            var realWidth = 0f
            for (line in 0 until countLines) {
                // Summing each line's width approximates the width of the text as one unbroken
                // line.
                realWidth += paint.measureText(text, layout.getLineStart(line), layout.getLineEnd(line))
            }

            // get available width
            val width = right - left - paddingLeft - paddingRight

            // calculate font size
            val currentTextSize = textSize
            // Scales the size so the text would just fill the allowed lines: 2 lines, width 200
            // and total width 600 at size 30 give 2 * 200 / 600 * 30 = 20.
            var newTextSize = maxLineForAutoShrink * width / realWidth * currentTextSize
            if (newTextSize < minFontSizeForAutoShrink) {
                newTextSize = minFontSizeForAutoShrink
            }
            // Only shrinks; once the floor is reached the size stops changing, which ends the
            // relayout loop.
            if (newTextSize < currentTextSize) {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize)

                // give UI time to apply text size
                post(delayRequestLayoutRunnable)
            }
        }
    }
}
