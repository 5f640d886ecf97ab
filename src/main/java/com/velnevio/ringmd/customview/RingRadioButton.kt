/*
 * Radio button that, when inflated with attributes outside the layout editor, sets its typeface
 * from index 1 of the RingButton styleable, falling back to OpenSans-Semibold.ttf when that
 * attribute is absent.
 */
package com.velnevio.ringmd.customview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatRadioButton
import com.velnevio.ringmd.evideodoc.R
import app.util.FontManager

class RingRadioButton : AppCompatRadioButton {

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
            val a = context.theme.obtainStyledAttributes(attrs, R.styleable.RingButton, 0, 0)
            // The finally block recycles the TypedArray even if applying the font throws, so the
            // styled attributes are always released.
            try {
                FontManager.applyFont(this, a.getString(1) ?: "OpenSans-Semibold.ttf")
            } finally {
                a.recycle()
            }
        }
    }
}
