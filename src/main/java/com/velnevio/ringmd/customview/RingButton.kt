/*
 * Button that applies a font from a layout attribute and can balance the spacing of its left and
 * right icons when centred. Each constructor calls init after super. init reads the RingButton
 * styleable and applies the font through FontManager, defaulting to OpenSans-Semibold.ttf. If the
 * boolean at index 0 is set, it also posts the icon adjustment. The TypedArray is recycled in
 * finally even if this throws.
 */
package com.velnevio.ringmd.customview

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatButton
import com.velnevio.ringmd.evideodoc.R
import app.util.FontManager
import kotlin.math.abs

class RingButton : AppCompatButton {

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    fun applyFont(font: String) {
        FontManager.applyFont(this, font)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        // In the layout editor, or when built from code without attributes, nothing is read and no
        // font is applied here.
        if (isInEditMode || attrs == null) return

        val array = context.theme.obtainStyledAttributes(attrs, R.styleable.RingButton, 0, 0)
        try {
            applyFont(array.getString(1) ?: "OpenSans-Semibold.ttf")
            val isCenterIcons = array.getBoolean(0, false)
            if (isCenterIcons) {
                // Deferred with post, so gravity and drawables are checked after construction
                // rather than inside it.
                post {
                    // Shrink the drawable padding by the width difference of the left and right drawables
                    if (gravity == Gravity.CENTER || gravity == Gravity.CENTER_HORIZONTAL) {
                        val rightLeftDiff: Int =
                            abs(
                                (compoundDrawables[0]?.let { it.intrinsicWidth + paddingStart } ?: 0)
                                        - (compoundDrawables[2]?.let { it.intrinsicWidth + paddingEnd } ?: 0)
                            )
                        // Example: a 24 px left icon with 16 px start padding and no right icon
                        // gives a difference of 40, so the drawable padding becomes -40.
                        compoundDrawablePadding = -rightLeftDiff
                    }
                }
            }
        } finally {
            array.recycle()
        }
    }
}
