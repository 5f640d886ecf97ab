/*
 * Extends ViewPager so that swiping can be switched off; while swipeEnabled is false, the pager
 * neither intercepts nor handles touch events.
 */
package com.velnevio.ringmd.customview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class RingViewPager : ViewPager {

    private var swipeEnabled = true

    constructor(context: Context):super(context){}

    constructor(context: Context, attrs: AttributeSet?):super(context, attrs){}

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // Returning false leaves the touch to the child views instead of the pager.
        return if (swipeEnabled) super.onInterceptTouchEvent(event) else false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (swipeEnabled) super.onTouchEvent(event) else false
    }

    fun setSwipeEnabled(enabled: Boolean){
        swipeEnabled = enabled
    }
}
