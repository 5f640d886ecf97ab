/*
 * Checked text view that swaps between a normal and a checked font and can show one of several
 * built-in check marks chosen by an attribute. The attribute constructors pass the styleable to
 * initAttrs, which sets both fonts and the check mark. The code-only constructor reads nothing.
 * The last non-null mark is remembered, so setShowCheckMarkDrawable can hide it and later restore
 * it. While auto-apply is on, the font matching the checked state is reapplied on every
 * invalidate.
 */
package com.velnevio.ringmd.customview

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatCheckedTextView
import app.util.FontManager
import app.util.ResourceHelper
import com.velnevio.ringmd.evideodoc.R

class RingCheckedTextView : AppCompatCheckedTextView {

    /**
     * Font file names for each state. applyFont(String?, String?) replaces null with
     * OpenSans-Regular.ttf, so after that call neither name is null.
     */
    private var fontNormal: String? = "OpenSans-Regular.ttf"
    private var fontChecked: String? = "OpenSans-Regular.ttf"
    /**
     * When true, invalidate() reapplies the font for the current checked state; changed only by
     * setAutoApplyFontAfterInvalidate.
     */
    private var autoApplyFontAfterInvalidate = true
    /**
     * Last non-null drawable passed to setCheckMarkDrawable, kept so it can be shown again after
     * being hidden.
     */
    private var mCheckedDrawable: Drawable? = null

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        if (!isInEditMode) {
            val a = context.theme.obtainStyledAttributes(attrs, R.styleable.RingCheckedTextView, defStyle, 0)
            initAttrs(a)
        }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        if (!isInEditMode) {
            val a = context.theme.obtainStyledAttributes(attrs, R.styleable.RingCheckedTextView, 0, 0)
            initAttrs(a)
        }
    }

    /**
     * Reads no attributes, so the font names stay at their defaults and no check mark is built
     * here.
     */
    constructor(context: Context) : super(context)

    fun applyFont(fontNormal: String?, fontChecked: String?) {
        this.fontNormal = fontNormal ?: "OpenSans-Regular.ttf"
        this.fontChecked = fontChecked ?: "OpenSans-Regular.ttf"
        applyFont()
    }

    private fun initAttrs(a: TypedArray?) {
        if (isInEditMode || a == null) return

        try {
            applyFont(
                a.getString(2),
                a.getString(3)
            )
            // Which check mark drawable to show
            val show = a.getInt(0, -1)
            val size = resources.getDimensionPixelSize(R.dimen.check_mark_size)
            // The int at index 0 picks the mark. 1 and 2 build ResourceHelper selectors, and 3 and
            // 4 build RingIconDrawable icons. Any other value, including the default -1 for a
            // missing attribute, clears it.
            when (show) {
                1 -> {
                    mCheckedDrawable =
                        ResourceHelper.createShapedIconSelector(
                            context,
                            android.R.attr.state_checked,
                            2,
                            ResourceHelper.getColorCompat(resources, R.color.primary),
                            Color.BLACK,
                            1,
                            -1,
                            0,
                            size,
                            size
                        )
                }
                2 -> {
                    mCheckedDrawable =
                        ResourceHelper.createCheckableIconSelector(
                            context,
                            Color.BLACK,
                            size,
                            size
                        )
                }
                3 -> {
                    mCheckedDrawable =
                        RingIconDrawable(context).setIcon(5)
                            .setIconFilled(true).setIconColor(Color.BLACK).setWidth(size).setHeight(size)
                }
                4 -> {
                    mCheckedDrawable =
                        RingIconDrawable(context).setIcon(6)
                            .setIconFilled(true).setIconColor(Color.BLACK).setWidth(size).setHeight(size)
                }
                else -> mCheckedDrawable = null
            }
            // Goes through the override below, which stores a non-null mark and forwards the value
            // to the platform view.
            setCheckMarkDrawable(mCheckedDrawable)
        } finally {
            a.recycle()
        }
    }

    fun setShowCheckMarkDrawable(show: Boolean) {
        // Hiding passes null, which the override does not store, so a later call with true
        // restores the same drawable.
        val mark = if (show) this.mCheckedDrawable else null
        setCheckMarkDrawable(mark)
    }

    override fun setCheckMarkDrawable(checkedDrawable: Drawable?) {
        if (checkedDrawable != null) {
            this.mCheckedDrawable = checkedDrawable
        }
        super.setCheckMarkDrawable(checkedDrawable)
    }

    /**
     * color is a color resource id, not a color value. The text is drawn in OpenSans-Semibold.ttf
     * at the view's current text size in pixels. The left, top and bottom drawables are cleared.
     */
    fun setTextDrawableRight(text: String?, color: Int) {
        val drawable = TextDrawable(context)
        drawable.setText(text)
        drawable.setTextColor(ResourceHelper.getColorCompat(resources, color))
        FontManager.applyFontToDrawable(context, drawable, "OpenSans-Semibold.ttf")
        drawable.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        compoundDrawablePadding = context.resources.getDimensionPixelSize(R.dimen.text_padding)
        setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null)
    }

    fun setAutoApplyFontAfterInvalidate(autoApply: Boolean) {
        this.autoApplyFontAfterInvalidate = autoApply
    }

    /**
     * Chooses the font by the current checked state. A null name skips the call and leaves the
     * current font in place.
     */
    private fun applyFont() {
        if (isChecked) {
            if (fontChecked != null) FontManager.applyFont(this, fontChecked!!)
        } else {
            if (fontNormal != null) FontManager.applyFont(this, fontNormal!!)
        }
    }

    override fun invalidate() {
        super.invalidate()
        // Runs after super.invalidate(), so with auto-apply on, every redraw request also
        // reapplies the state's font.
        if (autoApplyFontAfterInvalidate) applyFont()
    }
}
