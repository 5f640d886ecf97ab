/*
 * A token-entry text field where each token is a plain string. The completion text becomes the
 * token unchanged, and each token is shown as an inflated TextView chip with a close icon at its
 * end. Every constructor runs init, so the same background applies whether the view is built in
 * code or inflated from XML.
 */
package com.velnevio.ringmd.customview.dosefrequency;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;
import com.velnevio.ringmd.evideodoc.R;

/**
 * Token input view for dose frequencies.
 */
public class DoseFrequencyInputView extends TokenCompleteTextView<String> {

    public DoseFrequencyInputView(Context context) {
        super(context);
        init();
    }

    /**
     * Called from every constructor.
     */
    private void init() {
        // default drawable
        setBackgroundResource(R.drawable.text_field_ringmd);
    }

    @Override
    protected View getViewForObject(String token) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent is used only to produce layout parameters, because the chip is not attached
        // to it.
        TextView view = (TextView) inflater.inflate(R.layout.dose_frequency_token, (ViewGroup) getParent(), false);
        view.setText(token);
        // The close icon sits in the end (right) drawable slot only.
        view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_close_white_24dp, 0);
        return view;
    }

    @Override
    protected String defaultObject(String completionText) {
        // the completion text itself is the token
        return completionText;
    }

    public DoseFrequencyInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DoseFrequencyInputView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
}
