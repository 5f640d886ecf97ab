/*
 * Shows a "+N" count as an inline span by drawing a TextView, set to the given colour and pixel
 * text size, through ViewSpan.
 */
package com.velnevio.ringmd.customview.dosefrequency.tokenautocomplete;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

import android.content.Context;
import android.widget.TextView;

public class CountSpan extends ViewSpan {
    public String text = "";

    public CountSpan(int remove, Context context, int fg, int size, int maxWidth) {
        super(new TextView(context), maxWidth);
        TextView textView = (TextView) view;
        textView.setTextColor(fg);
        textView.setTextSize(COMPLEX_UNIT_PX,size);
        setCount(remove);

    }

    /**
     * The public text field mirrors the label, so a count of 3 gives "+3". The view is measured
     * again on its next draw.
     */
    public void setCount(int count) {
        text = "+"+ count;
        ((TextView) view).setText(text);
    }
}
