/*
 * A spinner that, besides the usual selection listener, calls a second listener on every
 * setSelection(int), even when the position does not change.
 */
package com.velnevio.ringmd.customview;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

public class RingSpinner extends AppCompatSpinner {

    /**
     * Separate from the standard OnItemSelectedListener, which the base class fires only on a
     * change; both can be set at once.
     */
    private AdapterView.OnItemSelectedListener listener;


    public void setOnItemSelectedEvenIfUnchangedListener(AdapterView.OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void setSelection(int position) {
        // The base selection runs first, so the spinner already holds the new position when the
        // listener fires.
        super.setSelection(position);

        if (listener != null) {
            // The spinner is passed as both parent and view, and the position doubles as the id.
            // Only this one-argument setSelection is overridden.
            listener.onItemSelected(this, this, position, position);
        }
    }

    public RingSpinner(Context context) {
        super(context);
    }

    public RingSpinner(Context context, int mode) {
        super(context, mode);
    }

    public RingSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RingSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RingSpinner(Context context, AttributeSet attrs, int defStyle, int mode) {
        super(context, attrs, defStyle, mode);
    }

    public RingSpinner(Context context, AttributeSet attrs, int defStyle, int mode, Resources.Theme popupTheme) {
        super(context, attrs, defStyle, mode, popupTheme);
    }
}
