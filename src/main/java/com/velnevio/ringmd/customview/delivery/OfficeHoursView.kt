/*
 * Stacks one OfficeHourLineView per map entry in a vertical column and passes each one its title,
 * its hour strings and a shared pixel text size. setData replaces the map and the size and
 * rebuilds every child from scratch, and no rows exist until it has been called.
 */
package com.velnevio.ringmd.customview.delivery

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.velnevio.ringmd.evideodoc.R

class OfficeHoursView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
)
    : LinearLayout(context, attrs, defStyleAttr) {

    private lateinit var officeHours: HashMap<String, Array<String>>
    private var textSize: Float

    init {
        orientation = VERTICAL
        textSize = context.resources.getDimensionPixelSize(R.dimen.text_size_default_36).toFloat()  // Default
    }

    private fun invalidateView() {
        removeAllViews()
        // Rows appear in HashMap iteration order, which need not match insertion order.
        officeHours.forEach { (title, officeHours) ->
            addView(OfficeHourLineView(context).apply {
                setData(title, officeHours, textSize)
            })
        }
    }

    fun setData(officeHours: HashMap<String, Array<String>>,
                textSize: Float = this.textSize) {
        this.officeHours = officeHours
        this.textSize = textSize
        invalidateView()
    }
}
