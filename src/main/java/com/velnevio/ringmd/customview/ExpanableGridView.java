package com.velnevio.ringmd.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Expandable grid view is a custom GridView that is responsible to expand to it's content size. It
 * measure itself with full expand size.
 */
public class ExpanableGridView extends GridView {
    public ExpanableGridView(Context context) {
        super(context);
    }

    public ExpanableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpanableGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Make custom heightMeasuredSpec that measure snap to it's max value
        int heightSpec = MeasureSpec.makeMeasureSpec(0xFFFFFF, MeasureSpec.AT_MOST);
        // measure with the original width but a bigger height
        super.onMeasure(widthMeasureSpec, heightSpec);
        // Make this view take the measured height.
        getLayoutParams().height = getMeasuredHeight();
    }
}
