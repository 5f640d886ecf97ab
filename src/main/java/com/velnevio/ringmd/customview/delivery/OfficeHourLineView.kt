/*
 * Renders one titled group of office-hour strings. The constructor inflates a fixed layout and
 * sets a default pixel text size. setData stores a title, the hour strings and an optional size,
 * then rebuilds the view: it writes the title, clears the hours container and inflates one text
 * row per string. setData must run before the view is shown, because the title and the hours are
 * lateinit and stay unset until then.
 */
package com.velnevio.ringmd.customview.delivery

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue.COMPLEX_UNIT_PX
import android.widget.LinearLayout
import android.widget.RelativeLayout
import app.ViewIds
import com.velnevio.ringmd.customview.RingTextView
import com.velnevio.ringmd.evideodoc.R

class OfficeHourLineView @JvmOverloads constructor(context: Context,
                                                   attrs: AttributeSet? = null,
                                                   defStyleAttr: Int = 0)
    : RelativeLayout(context, attrs, defStyleAttr) {

    private lateinit var title: String
    private lateinit var officeHours: Array<String>
    private var textSize: Float

    init {
        inflate(context, R.layout.office_hour_line_view, this)
        // The size is stored in pixels and applied with COMPLEX_UNIT_PX, so a setData call that
        // leaves out textSize keeps this dimension.
        textSize = context.resources.getDimensionPixelSize(R.dimen.text_size_default_36).toFloat()    // default
    }

    private fun invalidateView() {
        findViewById<RingTextView>(ViewIds.office_hour_title_txt).text = title
        findViewById<RingTextView>(ViewIds.office_hour_title_txt).setTextSize(COMPLEX_UNIT_PX, textSize)

        // Clearing first stops repeated setData calls from piling up rows, and an empty array
        // leaves the container empty.
        findViewById<LinearLayout>(ViewIds.office_hours_container).removeAllViews()
        // inflate with a parent attaches the new row to that parent and returns the parent, not
        // the row, so each row is fetched as the container's last child.
        officeHours.forEach { officeHour ->
            inflate(context, R.layout.office_hour_text_view, findViewById<LinearLayout>(ViewIds.office_hours_container))
            //get newly added view
            (findViewById<LinearLayout>(ViewIds.office_hours_container).getChildAt(findViewById<LinearLayout>(ViewIds.office_hours_container).childCount - 1) as RingTextView).apply {
                text = officeHour
                setTextSize(COMPLEX_UNIT_PX, textSize)
            }
        }
    }

    /**
     * textSize defaults to the current value, so leaving it out reuses the last size given or the
     * dimension default.
     */
    fun setData(title: String, officeHours: Array<String>,
                textSize: Float = this.textSize) {
        this.title = title
        this.officeHours = officeHours
        this.textSize = textSize

        invalidateView()
    }
}
