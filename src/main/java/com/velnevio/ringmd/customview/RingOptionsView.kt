/*
 * Draws a row of equal-width text slots over a pill background, with a sliding pill marking the
 * chosen slot, and moves that marker by tap, drag or fling. Touches go through a gesture detector
 * into the listener callbacks. During a drag these move currentX directly; otherwise they call
 * setSelection, which records nextSelection and starts a timed animation. onDraw then moves
 * currentX toward nextSelection on each frame and commits selection only when the 200 ms run ends,
 * so selection lags behind nextSelection while the marker moves. Touch handling divides by
 * itemWidth, which is only set once the view has a size.
 */
package com.velnevio.ringmd.customview

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.Interpolator
import androidx.core.view.GestureDetectorCompat
import app.util.FontManager
import app.util.ResourceHelper
import com.velnevio.ringmd.evideodoc.R
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Pill-shaped switch between options, selectable by tap, drag or fling.
 */
class RingOptionsView : View, GestureDetector.OnGestureListener {
    /**
     * Reused for both the background and the marker bounds; onDraw rewrites every edge before each
     * draw.
     */
    private val drawRect = Rect()
    private var drawHeight: Int = 0
    /**
     * Cap on the drawn pill height, read from a dimension resource; a taller view centers the pill
     * vertically.
     */
    private var maxHeight: Int = 0
    private var bgrDrawable: Drawable? = null
    private var switchDrawable: Drawable? = null
    private var onSwitchListener: OnSwitchListener? = null

    /**
     * One label per slot; when no text array attribute is given, two labels are built from the
     * left and right attributes.
     */
    private var options: Array<CharSequence>? = null
    private var optionsCount: Int = 0
    private var itemWidth: Int = 0
    private var textPaint: Paint? = null
    private var textColorSelected: Int = 0
    private var textColorUnselected: Int = 0
    /**
     * Committed slot index; it changes only in onDraw when an animation finishes, so during a move
     * it still holds the old index.
     */
    var selection: Int = 0
        private set
    /**
     * Target slot of the running or most recent animation.
     */
    private var nextSelection: Int = 0
    private var interpolator: Interpolator? = null
    /**
     * Left edge of the marker in pixels, set either by a drag or by the animation.
     */
    private var currentX: Int = 0
    private var animationStartX: Int = 0
    /**
     * Wall-clock time in ms at which the current animation completes; while it is 0, any draw
     * commits nextSelection at once.
     */
    private var endTime: Long = 0
    private var mDetector: GestureDetectorCompat? = null
    /**
     * True while a scroll gesture moves the marker; onDraw then leaves currentX to the drag
     * instead of animating it.
     */
    private var isDragging: Boolean = false

    /** get the height of text  */
    private var textHeight: Int = 0

    interface OnSwitchListener {
        fun onSwitch(position: Int)
    }

    constructor(context: Context) : super(context) {
        if (!isInEditMode) {
            init(null)
        }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        if (!isInEditMode) {
            val a = context.theme.obtainStyledAttributes(attrs, R.styleable.RingOptionsView, 0, 0)
            init(a)
        }
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        if (!isInEditMode) {
            val a = context.theme.obtainStyledAttributes(attrs, R.styleable.RingOptionsView, defStyleAttr, 0)
            init(a)
        }
    }

    /**
     * Reads styleable index 0 as the font name, 1 as the option text array, 2 and 3 as left and
     * right labels, and 4 as the text size; with no attributes, the default font and two empty
     * labels are used.
     */
    private fun init(a: TypedArray?) {
        bgrDrawable = ResourceHelper.getDrawableCompat(resources, R.drawable.btn_pill_gray_border)
        switchDrawable = ResourceHelper.getDrawableCompat(resources, R.drawable.btn_pill_red_border)
        maxHeight = resources.getDimensionPixelSize(R.dimen.pill_btn_max_height)

        textPaint = Paint()
        textPaint!!.isAntiAlias = true

        val fontName: String?
        var textSize = -1
        var leftValue: String? = null
        var rightValue: String? = null

        if (a != null) {
            fontName = a.getString(0)
            textSize = a.getDimensionPixelOffset(
                    4,
                    resources.getDimensionPixelOffset(R.dimen.text_size_default_36)
            )
            leftValue = a.getString(2)
            rightValue = a.getString(3)
            options = a.getTextArray(1)
        } else {
            fontName = null
        }

        // prepare parameters
        if (options == null) {
            // A missing label becomes an empty slot, so this path always yields exactly two slots.
            val left = if (leftValue != null) leftValue.uppercase(Locale.getDefault()) else ""
            val right = if (rightValue != null) rightValue.uppercase(Locale.getDefault()) else ""
            options = arrayOf<CharSequence>(left, right)
        }
        optionsCount = options!!.size

        // apply parameters
        setFont(fontName ?: "OpenSans-Semibold.ttf")
        // A negative size, left from the no-attribute path, falls back to the default dimension.
        setTextSize(if (textSize < 0) resources.getDimensionPixelOffset(R.dimen.text_size_default_36) else textSize)
        textColorSelected = ResourceHelper.getColorCompat(resources, R.color.primary)
        textColorUnselected = ResourceHelper.getColorCompat(resources, R.color.gray)
        mDetector = GestureDetectorCompat(context, this)
        interpolator = AccelerateInterpolator()
    }

    fun setTextSize(size: Int) {
        textPaint!!.textSize = size.toFloat()
        // Keeps the height above the baseline so onDraw can place a baseline that centers the text
        // vertically.
        textHeight = (-textPaint!!.ascent()).toInt()
        invalidate()
    }

    fun setOnSwitchListener(onSwitchListener: OnSwitchListener) {
        this.onSwitchListener = onSwitchListener
    }

    fun setFont(name: String) {
        textPaint!!.typeface = FontManager.loadTypeface(context, name)
        invalidate()
    }

    /**
     * Animates from wherever the marker is now, so a new target set mid-animation or after a drag
     * starts from the current position instead of jumping.
     */
    private fun startAnimation() {
        // calculate the animation parameter
        animationStartX = currentX
        // Storing only the end time lets onDraw derive the elapsed time as ANIMATION_TIME minus
        // the time left.
        endTime = System.currentTimeMillis() + ANIMATION_TIME
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Example: a width of 300 with two options gives itemWidth 150; integer division leaves
        // any remainder pixels past the last slot.
        drawHeight = min(maxHeight, h)
        drawRect.left = 0
        if (optionsCount > 0) {
            itemWidth = w / optionsCount
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val h = height
        val w = width

        // draw background
        drawRect.left = 0
        // The pill is drawHeight tall and vertically centered; if the view is no taller than that,
        // top is 0.
        drawRect.top = if (h > drawHeight) (h - drawHeight) / 2 else 0
        drawRect.bottom = drawRect.top + drawHeight
        drawRect.right = w
        if (bgrDrawable != null) {
            bgrDrawable!!.bounds = drawRect
            bgrDrawable!!.draw(canvas)
        }

        if (!isDragging) {
            // calculate current location
            val now = System.currentTimeMillis()
            if (now >= endTime) {
                // reach the end
                selection = nextSelection
                currentX = selection * itemWidth
            } else {
                // Fraction of time elapsed: with 50 ms left of 200 it is 150 / 200 = 0.75, which
                // the accelerating curve turns into about 0.56.
                val f = interpolator!!.getInterpolation((ANIMATION_TIME - endTime + now).toFloat() / ANIMATION_TIME)
                currentX = animationStartX + ((nextSelection * itemWidth - animationStartX) * f).toInt()
                // Requests another frame so the animation keeps advancing until endTime.
                invalidate()
            }
        }

        // draw switch
        drawRect.left = currentX
        // The marker shares the background's vertical bounds and spans one slot width.
        drawRect.right = currentX + itemWidth
        if (switchDrawable != null) {
            switchDrawable!!.bounds = drawRect
            switchDrawable!!.draw(canvas)
        }

        // draw text
        if (options != null) {
            for (i in options!!.indices) {
                val text = options!![i].toString()
                val textWidth = textPaint!!.measureText(text)

                // Color follows the committed selection, so labels change color only when the
                // animation ends.
                textPaint!!.color = if (i == selection) textColorSelected else textColorUnselected
                // Centers the label in its slot: slot 1 of width 150 with text 60 wide starts at
                // 150 + 45 = 195.
                val pX = (i * itemWidth + (itemWidth - textWidth) / 2).toFloat()
                // A baseline at (h + ascent) / 2 puts the ascent band in the middle of the full
                // view height, not of drawHeight.
                val pY = ((h + textHeight) / 2).toFloat()
                canvas.drawText(text, pX, pY, textPaint!!)
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Stops parents such as scroll containers from taking over the gesture once it starts
        // here.
        parent.requestDisallowInterceptTouchEvent(true)
        // The detector runs first, so on ACTION_UP a fling callback has already cleared isDragging
        // and the snap below is skipped.
        mDetector!!.onTouchEvent(event)

        val action = event.action
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (isDragging) {
                isDragging = false
                // Snaps to the nearest slot by rounding: with itemWidth 150, currentX 80 gives (80
                // + 75) / 150 = 1.
                setSelection((currentX + itemWidth / 2) / itemWidth)
            }
        }
        return true
    }

    override fun onDown(event: MotionEvent): Boolean {
        // Returning true is needed for the detector to report later scroll, fling and tap events
        // for this gesture.
        return true
    }

    override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        isDragging = false
        val velocity = velocityX.toInt()
        // Only flings faster than 1600 px/s change slot, and only by one step in the fling
        // direction within range; slower flings animate back to the current slot.
        if (abs(velocity) > 2 * 800) {
            // fast animation
            if (velocity > 0 && selection < optionsCount - 1) {
                setSelection(selection + 1)
            } else if (velocity < 0 && selection > 0) {
                setSelection(selection - 1)
            }
        } else {
            // restore
            setSelection(selection)
        }

        return false
    }

    override fun onLongPress(event: MotionEvent) {

    }

    override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        isDragging = true
        val distance = distanceX.toInt()
        // distanceX is the previous x minus the current x, so a positive value means the finger
        // moved left; the marker follows the finger, clamped between 0 and the last slot's left
        // edge.
        if (distance > 0) {
            if (currentX > 0) {
                currentX = max(0, currentX - distance)
                invalidate()
            }
        } else {
            if (currentX < itemWidth * (optionsCount - 1)) {
                currentX = min(itemWidth * (optionsCount - 1), currentX - distance)
                invalidate()
            }
        }
        return false
    }

    override fun onShowPress(event: MotionEvent) {

    }

    override fun onSingleTapUp(event: MotionEvent): Boolean {
        isDragging = false
        // Slot under the tap; clamping to the last index covers taps in the remainder pixels past
        // the last full slot.
        val option = min(event.x.toInt() / itemWidth, optionsCount - 1)
        if (option != selection) {
            setSelection(option)
            return true
        }

        return false
    }

    /**
     * Notifies the listener only when the target differs from the committed selection, then always
     * animates, which also re-centers the marker after a drag or a slow fling ends over the same
     * slot.
     */
    fun setSelection(selection: Int) {
        nextSelection = selection
        if (this.selection != selection) {
            // notify listener
            if (onSwitchListener != null) {
                onSwitchListener!!.onSwitch(nextSelection)
            }
        }
        startAnimation()
    }

    companion object {
        /**
         * Duration of the marker slide in milliseconds.
         */
        private const val ANIMATION_TIME = 200
    }
}
