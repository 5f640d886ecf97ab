/*
 * Each constructor runs RingEditText's setup first, then init. init builds the icon, reads an
 * optional size, sets the icon bounds and attaches touch, focus and text listeners. Every listener
 * ends in handleClearButton, which shows the icon only while the field is focused, enabled and
 * non-empty. validateCloseButtonSize sets the bounds again on every size change.
 */
package com.velnevio.ringmd.customview

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.TypedArray
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View.OnFocusChangeListener
import app.util.ResourceHelper
import com.velnevio.ringmd.evideodoc.R

/**
 * A more advanced EditText that includes a clear button on the right side. Pressing this button would clear all text
 * from the EditText on a single tap. Uses the RingIconDrawable to draw the button.
 */
class RingClearEditText : RingEditText {
    private var imgClearButton: RingIconDrawable? = null
    /**
     * -1 means no size attribute was given; the icon then fits the height inside the vertical
     * padding.
     */
    private var clearBtnSize = -1

    constructor(context: Context) : super(context) {
        init(null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context.theme.obtainStyledAttributes(attrs, R.styleable.RingClearEditText, 0, 0))
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context.obtainStyledAttributes(attrs, R.styleable.RingClearEditText, defStyle, 0))
    }

    private fun validateCloseButtonSize() {
        // Example: height 48 with 12 px top and bottom padding gives 24, then clamped to the
        // icon's intrinsic height. Before the first measure, measuredHeight is 0, so the size can
        // be zero or below until onSizeChanged runs this again.
        val size = if (clearBtnSize == -1) measuredHeight - paddingTop - paddingBottom else clearBtnSize
        val maxSize = imgClearButton!!.intrinsicHeight.coerceAtMost(size)
        imgClearButton!!.setBounds(0, 0, maxSize, maxSize)
    }

    internal fun handleClearButton() {
        val drawables = compoundDrawables
        if (isFocused && isEnabled && !text.toString().isEmpty()) {
            // setCompoundDrawables uses the drawable's existing bounds, which is why
            // validateCloseButtonSize must set them first.
            setCompoundDrawables(drawables[0], drawables[1], imgClearButton, drawables[3])
        } else {
            setCompoundDrawables(drawables[0], drawables[1], null, drawables[3])
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    internal fun init(a: TypedArray?) {
        imgClearButton = RingIconDrawable(context)
            .setIcon(2)
            .setIconColor(ResourceHelper.getColorCompat(context.resources, R.color.dialog_msg_default))
        // Initialize if not in edit mode
        if (!isInEditMode && a != null) {
            try {
                clearBtnSize = a.getDimensionPixelSize(0, -1)
            } finally {
                a.recycle()
            }
        }
        validateCloseButtonSize()
        handleClearButton()
        setOnTouchListener { v, event ->
            if (compoundDrawables[2] == null) return@setOnTouchListener false
            if (event.action != MotionEvent.ACTION_UP) return@setOnTouchListener false
            // The touch counts as a tap on the icon when lifted to the right of width minus right
            // padding minus the icon's intrinsic width. Returning false lets the EditText still
            // handle the event.
            if (event.x > width - paddingRight - imgClearButton!!.intrinsicWidth) {
                // Clearing also fires the text watcher, which hides the icon; the direct call
                // below does the same.
                setText("")
                handleClearButton()
            }
            false
        }
        onFocusChangeListener = OnFocusChangeListener { v, hasFocus -> handleClearButton() }
        addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                handleClearButton()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Re-fits the icon once the real height is known.
        validateCloseButtonSize()
    }
}
