/*
 * A replacement span that draws an arbitrary View in place of a text range. Before every size
 * query and draw, the view is measured to at most maxWidth and laid out at the origin. getSize
 * reports the view's width and enlarges the line metrics so a taller view fits, and draw centres
 * the view vertically between top and bottom.
 */
package com.velnevio.ringmd.customview.dosefrequency.tokenautocomplete;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;
import android.view.View;
import android.view.ViewGroup;

public class ViewSpan extends ReplacementSpan {

    private int maxWidth;

    protected View view;

    public ViewSpan(View view, int maxWidth) {
        this.maxWidth = maxWidth;
        this.view = view;
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The height is unconstrained and the view is laid out at (0,0), so getRight and getBottom
     * equal the measured width and height.
     */
    private void prepView() {
        view.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {
        prepView();
        // The save and restore keep the translation from affecting anything drawn after the span.
        canvas.save();
        // This centres the view in the line. With top 0, bottom 60 and a view 40 high, transY is
        // 60-40=20 minus (60-0-40)/2=10, which gives 10, leaving 10 pixels above and below.
        int transY = bottom - view.getBottom();
        transY -= (bottom - top - view.getBottom()) / 2;

        canvas.translate(x, transY);
        view.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,
                       Paint.FontMetricsInt fm) {
        prepView();
        if (fm != null) {
            int fontHeight = view.getMeasuredHeight();
            int fmPaintHeight = fm.descent - fm.ascent;
            // Grow the metrics so the view fits, splitting the extra height above and below
            int extra = fontHeight - fmPaintHeight;
            if (extra > 0) {
                // The odd pixel goes below the baseline. An extra of 5 moves the ascent up by 2
                // and the descent down by 3.
                int ascentShift = extra / 2;
                int descentShift = extra - ascentShift;
                fm.descent += descentShift;
                fm.ascent -= ascentShift;
                fm.bottom += descentShift;
                fm.top -= ascentShift;
            }
        }
        // The returned value is the measured width, because the view was laid out starting at x 0.
        return view.getRight();
    }
}
