/*
 * Checkbox drawn as a bordered circle whose fill and border colours follow the checked state, with
 * a two-stroke tick when checked. Each constructor first calls initProperties, which sets defaults
 * and then overrides them from the styleable. It then calls initPaints, which must come second
 * because it copies borderWidth and checkedColor into the paints. onDraw does not call super and
 * derives every size from the canvas width and padding.
 */
package com.velnevio.ringmd.customview

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatCheckBox
import app.util.ResourceHelper
import app.util.ViewUtils
import com.velnevio.ringmd.evideodoc.R

class RingCircleCheckBox : AppCompatCheckBox {
    private var checkPaint: Paint? = null
    private var borderPaint: Paint? = null
    private var bgrPaint: Paint? = null
    private var borderWidth = 0
    /**
     * Inset in pixels between the canvas edge and the circle on each side.
     */
    private var padding = 0
    private var checkedBorderColor = 0
    private var uncheckedBorderColor = 0
    private var checkedBgrColor = 0
    private var uncheckedBgrColor = 0
    private var checkedColor = 0

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.RingCircleCheckBox, defStyleAttr, 0)
        initProperties(a)
        initPaints()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.RingCircleCheckBox, 0, 0)
        initProperties(a)
        initPaints()
    }

    constructor(context: Context) : super(context) {
        initProperties(null)
        initPaints()
    }

    private fun initPaints() {
        borderPaint = Paint()
        borderPaint!!.isAntiAlias = true
        borderPaint!!.strokeWidth = borderWidth.toFloat()
        borderPaint!!.style = Paint.Style.STROKE
        bgrPaint = Paint()
        bgrPaint!!.isAntiAlias = true
        bgrPaint!!.style = Paint.Style.FILL
        checkPaint = Paint()
        checkPaint!!.isAntiAlias = true
        checkPaint!!.isDither = true
        checkPaint!!.color = checkedColor
        checkPaint!!.style = Paint.Style.STROKE
        checkPaint!!.strokeJoin = Paint.Join.ROUND
        checkPaint!!.strokeCap = Paint.Cap.ROUND
    }

    private fun initProperties(a: TypedArray?) {
        // Defaults are set before the attribute check, so edit mode and the code-only constructor
        // still get them. These are a 1 dp border, a 7 dp inset, a transparent checked border, a
        // grey unchecked border, white fills and a primary-colour tick.
        borderWidth = ViewUtils.dpToPx(context, 1f)
        padding = ViewUtils.dpToPx(context, 7f)
        checkedBorderColor = Color.TRANSPARENT
        uncheckedBorderColor = Color.GRAY
        checkedBgrColor = Color.WHITE
        uncheckedBgrColor = Color.WHITE
        checkedColor = ResourceHelper.getColorCompat(context.resources, R.color.primary)
        if (isInEditMode || a == null) return

        try {
            // Dimensions are read as floats and truncated to whole pixels.
            borderWidth = a.getDimension(0, borderWidth.toFloat()).toInt()
            padding = a.getDimension(4, padding.toFloat()).toInt()
            checkedBgrColor = a.getColor(2, checkedBgrColor)
            uncheckedBgrColor =
                a.getColor(5, uncheckedBgrColor)
            checkedBorderColor = a.getColor(3, checkedBorderColor)
            uncheckedBorderColor = a.getColor(6, uncheckedBorderColor)
            checkedColor = a.getColor(1, checkedColor)
        } finally {
            a.recycle()
        }
    }

    override fun onDraw(canvas: Canvas) {
        // Only the width is used, so the vertical centre is also width / 2, and w1 is the circle's
        // diameter. Example: width 48 and padding 7 give w1 34 and a radius of 17 centred at (24,
        // 24).
        val width = canvas.width.toFloat()
        val w1 = width - 2 * padding
        if (isChecked) {
            borderPaint!!.color = checkedBorderColor
            bgrPaint!!.color = checkedBgrColor
        } else {
            borderPaint!!.color = uncheckedBorderColor
            bgrPaint!!.color = uncheckedBgrColor
        }
        // The fill is drawn before the border, so the stroke stays visible on top.
        canvas.drawCircle(width / 2, width / 2, w1 / 2, bgrPaint!!)
        canvas.drawCircle(width / 2, width / 2, w1 / 2, borderPaint!!)
        if (isChecked) {
            // The tick stroke is a ninth of the diameter. With w1 34 and padding 7, partSize is
            // about 5.67 and the tick starts near (15.69, 24). It then goes down-right to about
            // (21.36, 29.67) and up-right to about (32.69, 18.33).
            checkPaint!!.strokeWidth = w1 / 9
            val partSize = w1 / 6
            val startX = w1 / 5 + partSize / 3 + padding
            val startY = w1 / 2 + padding
            canvas.drawLine(startX.toFloat(), startY.toFloat(), (startX + partSize).toFloat(), (startY + partSize).toFloat(), checkPaint!!)
            canvas.drawLine((startX + partSize).toFloat(), (startY + partSize).toFloat(), (startX + 3 * partSize).toFloat(), (startY - partSize).toFloat(), checkPaint!!)
        }
    }
}
