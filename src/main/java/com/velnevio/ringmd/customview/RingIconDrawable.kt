/*
 * Paints a scalable icon Drawable: an optional circular or rectangular background with a stroked
 * border, overlaid by one of several glyphs built from lines, a closed path or a text character.
 * Callers configure it through chained setters that change three Paint objects and integer shape
 * and icon codes, and each setter returns the same instance. On each draw the canvas is moved to
 * the bounds origin, the icon stroke width is settled, the shape is painted and the icon code
 * picks a private routine that draws into the shared Path or straight onto the canvas. All glyph
 * geometry is derived from the current bounds size, so the same instance scales with whatever
 * bounds it is given.
 */
package com.velnevio.ringmd.customview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import com.velnevio.ringmd.evideodoc.R

class RingIconDrawable(context: Context) : Drawable() {

    /**
     * Shape codes are matched in draw; any other value, including BORDER_SHAPE_NONE, paints no
     * background or border. Icon codes work the same way: ICON_NONE or an unlisted value draws no
     * glyph.
     */
    companion object {
        const val BORDER_SHAPE_NONE = 0
        const val BORDER_SHAPE_CIRCLE = 1
        const val BORDER_SHAPE_RECTANGLE = 2

        const val ICON_NONE = 0
        const val ICON_CHECK = 1
        const val ICON_DELETE = 2
        const val ICON_ADD = 3
        const val ICON_STAR = 4
        const val ICON_DROPDOWN = 5
        const val ICON_DROP_UP = 6
        const val ICON_ARROW_LEFT = 7
        const val ICON_ARROW_RIGHT = 8
        const val ICON_FILTER = 9
        const val ICON_NEXT_ARROW = 10
        const val ICON_PREV_ARROW = 11
        const val ICON_ASTERISK = 12
    }

    /**
     * Intrinsic size reported to layouts, set from a dimension resource in init and changed by
     * setWidth and setHeight.
     */
    private var width: Int = 0
    private var height: Int = 0
    private var shape: Int = 0
    private var icon: Int = 0

    /**
     * Reused by the rectangle branch of draw so a draw pass does not allocate a Rect.
     */
    private val drawRect: Rect = Rect()
    private val borderPaint: Paint
    private val backgroundPaint: Paint
    private val iconPaint: Paint
    /**
     * Shared by the star and the two triangle routines; each calls reset before building its
     * outline.
     */
    private val path = Path()

    /**
     * Zero or negative means the stroke width is derived from the bounds width at draw time.
     */
    private var iconStrokeWidth: Int = 0

    fun setBorderColor(color: Int): RingIconDrawable {
        this.borderPaint.color = color
        invalidateSelf()
        return this
    }

    fun setBorderWidth(width: Int): RingIconDrawable {
        this.borderPaint.strokeWidth = width.toFloat()
        invalidateSelf()
        return this
    }

    fun setBackgroundColor(color: Int): RingIconDrawable {
        this.backgroundPaint.color = color
        invalidateSelf()
        return this
    }

    fun setIconFilled(filled: Boolean): RingIconDrawable {
        this.iconPaint.style = if (filled) Paint.Style.FILL else Paint.Style.STROKE
        invalidateSelf()
        return this
    }

    fun setIconColor(color: Int): RingIconDrawable {
        this.iconPaint.color = color
        invalidateSelf()
        return this
    }

    /**
     * Only stores the value, which is applied to iconPaint at the start of the next draw.
     */
    fun setIconStrokeWidth(iconStrokeWidth: Int): RingIconDrawable {
        this.iconStrokeWidth = iconStrokeWidth
        return this
    }

    fun setIconStrokeCap(cap: Paint.Cap): RingIconDrawable {
        this.iconPaint.strokeCap = cap
        invalidateSelf()
        return this
    }

    fun setIcon(icon: Int): RingIconDrawable {
        this.icon = icon
        invalidateSelf()
        return this
    }

    fun setShape(shape: Int): RingIconDrawable {
        this.shape = shape
        invalidateSelf()
        return this
    }

    /**
     * Rebuilds bounds keeping left and top but ending at (width, height), using the height field
     * as it stands, so setWidth and setHeight together give the full size.
     */
    fun setWidth(width: Int): RingIconDrawable {
        this.width = width
        bounds = Rect(bounds.left, bounds.top, width, height)
        invalidateSelf()
        return this
    }

    fun setHeight(height: Int): RingIconDrawable {
        this.height = height
        bounds = Rect(bounds.left, bounds.top, width, height)
        invalidateSelf()
        return this
    }

    override fun draw(canvas: Canvas) {
        // Translating by the bounds origin lets every routine below work in local coordinates
        // starting at 0; restoreToCount undoes it at the end.
        val bounds = bounds
        val saveState = canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())

        val cWidth = bounds.width().toFloat()
        val cHeight = bounds.height().toFloat()

        if (iconStrokeWidth > 0) {
            iconPaint.strokeWidth = iconStrokeWidth.toFloat()
        } else {
            // Default stroke is a ninth of the width, for example 36 px wide gives a 4 px stroke.
            iconPaint.strokeWidth = cWidth / 9
        }

        when (shape) {
            BORDER_SHAPE_RECTANGLE -> {
                drawRect.left = 0
                drawRect.top = 0
                drawRect.right = cWidth.toInt()
                drawRect.bottom = cHeight.toInt()
                canvas.drawRect(drawRect, backgroundPaint)
                // The fill is painted first so the stroked border sits on top of it.
                canvas.drawRect(drawRect, borderPaint)
            }
            BORDER_SHAPE_CIRCLE -> {
                // Radius is half the shorter side, so a 40 by 30 area gets a radius of 15 centred
                // at (20, 15).
                val radius: Float = if (cWidth < cHeight) cWidth / 2f else cHeight / 2f
                canvas.drawCircle(cWidth / 2f, cHeight / 2f, radius, backgroundPaint)
                canvas.drawCircle(cWidth / 2f, cHeight / 2f, radius, borderPaint)
            }
        }
        when (icon) {
            ICON_DROPDOWN -> drawDropDown(canvas, cWidth, cHeight)
            ICON_ADD -> drawAdd(canvas, cWidth, cHeight)
            ICON_CHECK -> drawCheckMark(canvas, cWidth, cHeight)
            ICON_DELETE -> drawDelete(canvas, cWidth, cHeight)
            ICON_STAR -> drawStar(canvas, cWidth)
            ICON_DROP_UP -> drawDropUp(canvas, cWidth, cHeight)
            ICON_ARROW_LEFT -> drawArrowLeft(canvas, cWidth, cHeight)
            ICON_ARROW_RIGHT -> drawArrowRight(canvas, cWidth, cHeight)
            ICON_FILTER -> drawFilter(canvas, cWidth, cHeight)
            ICON_NEXT_ARROW -> drawNextArrow(canvas, cWidth, cHeight)
            ICON_PREV_ARROW -> drawPrevArrow(canvas, cWidth, cHeight)
            ICON_ASTERISK -> drawAsterisk(canvas, cWidth, cHeight)
        }

        canvas.restoreToCount(saveState)
    }

    private fun drawAsterisk(canvas: Canvas, cWidth: Float, cHeight: Float) {
        // Text size equals the height and the baseline is the bottom edge, with the glyph centred
        // horizontally by its measured width.
        iconPaint.textSize = cHeight
        val x = (cWidth - iconPaint.measureText("*")) / 2
        val y = cHeight
        canvas.drawText("*", x, y, iconPaint)
    }

    private fun drawPrevArrow(canvas: Canvas, cWidth: Float, cHeight: Float) {
        // Chevron pointing left: its tip is at x = padding and its two ends at x = half the
        // height. With 42 by 42 the points are (21, 6), (6, 21), (21, 36).
        val padding: Float = cWidth / 7
        val mCenterY = cHeight / 2
        canvas.drawLine(mCenterY, padding, padding, mCenterY, iconPaint)
        canvas.drawLine(padding, mCenterY, mCenterY, cHeight - padding, iconPaint)
    }

    private fun drawNextArrow(canvas: Canvas, cWidth: Float, cHeight: Float) {
        val padding: Float = cWidth / 7
        // Mirror of the previous arrow measured from the right edge: with 42 by 42 the points are
        // (21, 6), (36, 21), (21, 36).
        val mCenterX = cHeight / 2
        canvas.drawLine(cWidth - mCenterX, padding, cWidth - padding, mCenterX, iconPaint)
        canvas.drawLine(cWidth - padding, mCenterX, cWidth - mCenterX, cHeight - padding, iconPaint)
    }

    private fun drawFilter(canvas: Canvas, cWidth: Float, cHeight: Float) {
        // Three horizontal lines at 20, 40 and 60 percent of the height, each shorter by one more
        // padding per side. With 70 by 50: y = 10 from 10 to 60, y = 20 from 20 to 50, y = 30 from
        // 30 to 40.
        val padding: Float = cWidth / 7
        val vPadding: Float = cHeight / 10
        canvas.drawLine(
            padding, vPadding * 2, cWidth - padding,
            vPadding * 2, iconPaint
        )
        canvas.drawLine(
            padding * 2, 4 * vPadding, cWidth - padding * 2,
            4 * vPadding, iconPaint
        )
        canvas.drawLine(
            padding * 3, 6 * vPadding, cWidth - padding * 3,
            6 * vPadding, iconPaint
        )
    }

    private fun drawArrowRight(canvas: Canvas, cWidth: Float, cHeight: Float) {
        val padding: Float = cWidth / 7
        val mCenterX = cHeight / 2

        canvas.drawLine(cWidth - mCenterX, padding, cWidth - padding, mCenterX, iconPaint)
        canvas.drawLine(cWidth - padding, mCenterX, cWidth - mCenterX, cHeight - padding, iconPaint)
        // Adds the shaft, spanning the width minus the padding on each side at mid height, to the
        // same chevron as drawNextArrow.
        canvas.drawLine(padding, mCenterX, cWidth - padding, mCenterX, iconPaint)
    }

    private fun drawArrowLeft(canvas: Canvas, cWidth: Float, cHeight: Float) {
        val padding: Float = cWidth / 7
        val mCenterY = cHeight / 2
        canvas.drawLine(mCenterY, padding, padding, mCenterY, iconPaint)
        canvas.drawLine(padding, mCenterY, mCenterY, cHeight - padding, iconPaint)
        // Shaft across the width at mid height, joined to the chevron tip at x = padding.
        canvas.drawLine(padding, mCenterY, cWidth - padding, mCenterY, iconPaint)
    }

    private fun drawAdd(canvas: Canvas, cWidth: Float, cHeight: Float) {
        // A fifth of the width is left on every side, so with a 40 px square both bars run from 8
        // to 32.
        val padding: Float = cWidth / 5
        canvas.drawLine(
            cWidth / 2f, padding,
            cWidth / 2f, cHeight - padding, iconPaint
        )
        canvas.drawLine(
            padding, cHeight / 2f,
            cWidth - padding, cHeight / 2f, iconPaint
        )
    }

    private fun drawDropUp(canvas: Canvas, cWidth: Float, cHeight: Float) {
        // Triangle with its apex at the top centre: with width and height 36, padding is 6, apex y
        // is 8.4 and the base runs from x 6 to 30 at y 27.6. Whether it is filled or outlined
        // follows iconPaint's style.
        val padding: Float = cWidth / 6
        val mCenterX = 1.4f * padding
        val mCenterY = cHeight - mCenterX
        path.reset()
        path.moveTo(cWidth / 2f, mCenterX)
        path.lineTo(padding, mCenterY)
        path.lineTo(cWidth - padding, mCenterY)
        path.lineTo(cWidth / 2f, mCenterX)
        path.close()
        canvas.drawPath(path, iconPaint)
    }

    private fun drawDelete(canvas: Canvas, cWidth: Float, cHeight: Float) {
        // A third of the size is kept clear on each side, so a 30 px square draws the cross from
        // (10, 10) to (20, 20) and from (20, 10) to (10, 20).
        val padding: Float = cWidth / 3
        canvas.drawLine(
            padding, padding, cWidth - padding,
            cWidth - padding, iconPaint
        )
        canvas.drawLine(
            cHeight - padding, padding, padding,
            cHeight - padding, iconPaint
        )
    }

    private fun drawCheckMark(canvas: Canvas, cWidth: Float, cHeight: Float) {
        val padding: Float = cWidth / 6
        // With a width and height of 30, padding is 5 and vPadding is about 7.67, giving the
        // points (7.67, 15), (12.67, 20), (17.67, 10): a short stroke down and a longer one up.
        val vPadding: Float = cWidth / 5 + padding / 3
        val mCenterX = cHeight / 2
        canvas.drawLine(
            vPadding, mCenterX, vPadding + padding,
            mCenterX + padding, iconPaint
        )
        canvas.drawLine(
            vPadding + padding, mCenterX + padding,
            vPadding + 2 * padding, mCenterX - padding, iconPaint
        )
    }

    private fun drawDropDown(canvas: Canvas, cWidth: Float, cHeight: Float) {
        // Same triangle as drawDropUp flipped vertically, with the apex at the bottom centre and
        // the base near the top.
        val padding: Float = cWidth / 6
        val mCenterY = 1.4f * padding
        val vCenterY = cHeight - mCenterY
        path.reset()
        path.moveTo(cWidth / 2f, vCenterY)
        path.lineTo(padding, mCenterY)
        path.lineTo(cWidth - padding, mCenterY)
        path.lineTo(cWidth / 2f, vCenterY)
        path.close()
        canvas.drawPath(path, iconPaint)
    }

    private fun drawStar(canvas: Canvas, cWidth: Float) {
        path.reset()
        // Only the width is used, so the star fills a square of side cWidth. The inner vertices
        // lie at r / 2.2 from the centre.
        val r = cWidth / 2.0f
        val radius = r / 2.2f
        // five points: one outer and one inner vertex every 72 degrees
        val step = Math.toRadians(72.0).toFloat()
        val dAngle = step / 2.0f
        // EVEN_ODD decides which enclosed regions are filled when iconPaint is in FILL style.
        path.fillType = Path.FillType.EVEN_ODD
        val fullCircle = (2 * Math.PI).toFloat()
        path.moveTo(r, 0.0f)
        var angle = 0.0
        while (angle < fullCircle) {
            // Angle 0 maps to the top centre (r, 0), and growing angles move counter-clockwise on
            // screen because the sine is subtracted from x.
            var cx = r - Math.sin(angle) * r
            var cy = r - Math.cos(angle) * r
            path.lineTo(cx.toFloat(), cy.toFloat())

            // The inner vertex sits half a step (36 degrees) past each outer one.
            cx = r - Math.sin(angle + dAngle) * radius
            cy = r - Math.cos(angle + dAngle) * radius
            path.lineTo(cx.toFloat(), cy.toFloat())
            angle += step
        }
        path.close()
        canvas.drawPath(path, iconPaint)
    }

    override fun setAlpha(alpha: Int) {
        // Applies the same alpha to all three paints; a later color setter replaces the alpha of
        // that paint with the new color's own alpha.
        borderPaint.alpha = alpha
        backgroundPaint.alpha = alpha
        iconPaint.alpha = alpha
    }

    override fun setColorFilter(cf: ColorFilter?) {
        // Each paint is assigned only when it does not already hold this exact filter instance.
        if (borderPaint.colorFilter !== cf) {
            borderPaint.colorFilter = cf
        }
        if (backgroundPaint.colorFilter !== cf) {
            backgroundPaint.colorFilter = cf
        }
        if (iconPaint.colorFilter !== cf) {
            iconPaint.colorFilter = cf
        }
    }

    override fun getOpacity(): Int {
        // Opacity is judged from the icon paint alone, ignoring the alpha of the background and
        // border paints.
        val alpha = iconPaint.alpha

        return if (alpha == 255) {
            PixelFormat.OPAQUE
        } else if (alpha == 0) {
            PixelFormat.TRANSPARENT
        } else if (alpha in 1..254) {
            PixelFormat.TRANSLUCENT
        } else {
            PixelFormat.UNKNOWN
        }
    }

    override fun getIntrinsicHeight(): Int {
        return height
    }

    override fun getIntrinsicWidth(): Int {
        return width
    }

    init {

        val resources = context.resources
        // Width and height both come from the same dimension, so the default size is square.
        this.width = resources.getDimension(R.dimen.button_drawable_size).toInt()
        this.height = resources.getDimension(R.dimen.button_drawable_size).toInt()

        // These calls turn the resource size into the initial bounds before any paint exists;
        // neither touches the paints.
        setWidth(width)
        setHeight(height)

        backgroundPaint = Paint()
        backgroundPaint.isAntiAlias = true
        backgroundPaint.style = Paint.Style.FILL
        // Background, border and icon all start transparent, so nothing shows until colors are
        // set.
        backgroundPaint.color = Color.TRANSPARENT

        borderPaint = Paint()
        borderPaint.isAntiAlias = true
        borderPaint.color = Color.TRANSPARENT
        borderPaint.style = Paint.Style.STROKE
        borderPaint.strokeWidth = resources.getDimension(R.dimen.divider_height_thin)

        iconPaint = Paint()
        iconPaint.isAntiAlias = true
        iconPaint.isDither = true
        iconPaint.color = Color.TRANSPARENT
        iconPaint.style = Paint.Style.FILL
        // Round joins and caps round off the line ends and the path corners of the stroked glyphs.
        iconPaint.strokeJoin = Paint.Join.ROUND
        iconPaint.strokeCap = Paint.Cap.ROUND
    }
}
