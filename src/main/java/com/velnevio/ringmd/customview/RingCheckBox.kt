/*
 * Checkbox that passes the font named at styleable index 0 to FontManager, falling back to
 * OpenSans-Regular.ttf. In edit mode, or without attributes, no font is applied here.
 */
package com.velnevio.ringmd.customview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatCheckBox
import com.velnevio.ringmd.evideodoc.R
import app.util.FontManager

class RingCheckBox : AppCompatCheckBox {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs)
    }

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    fun applyFont(font: String) {
        FontManager.applyFont(this, font)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        if (isInEditMode || attrs == null) return

        val array = context.theme.obtainStyledAttributes(attrs, R.styleable.RingCheckBox, 0, 0)
        try {
            applyFont(array.getString(0) ?: "OpenSans-Regular.ttf")
        } finally {
            // Recycled in finally, so the TypedArray is released even when applying the font
            // throws.
            array.recycle()
        }
    }
}
