/*
 * A settings row inflated from a layout, with a title, a description and an optional switch,
 * filled from XML attributes. The has-switch attribute decides whether the switch is visible. It
 * also decides whether setSwitchState, toggle and isSwitchChecked act at all. After a state change
 * through those methods, the description is replaced with an allow or don't-allow string.
 */
package com.velnevio.ringmd.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;


import com.velnevio.ringmd.evideodoc.R;

public class SettingItemView extends RelativeLayout {

    private SwitchCompat mSwitch;
    private TextView mTitleTxt;
    private TextView mDescriptionTxt;
    /**
     * Set only from the attribute, so it stays false for rows built with the one-argument
     * constructor.
     */
    private boolean hasSwitch;

    public SettingItemView(Context context) {
        super(context);
        // No attributes here, so the layout's own texts and switch visibility stay in place.
        init(null);
    }

    public SettingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SettingItemView, 0, 0);
        init(typedArray);
    }

    public SettingItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // defStyleAttr lets a theme style supply defaults for the same attributes.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SettingItemView, defStyleAttr, 0);
        init(typedArray);
    }


    private void init(TypedArray typedArray) {
        LayoutInflater.from(getContext()).inflate(R.layout.setting_item_view, this);

        mSwitch = (SwitchCompat) findViewById(R.id.switch_view);
        mTitleTxt = (TextView) findViewById(R.id.title_txt);
        mDescriptionTxt = (TextView) findViewById(R.id.description_txt);

        if (!isInEditMode() && typedArray != null)
            try {
                // Styleable indices: 0 = description, 1 = has switch, 2 = title
                String titleTxt = typedArray.getString(2);
                // Missing text attributes leave the layout's text in place.
                if (titleTxt != null)
                    mTitleTxt.setText(titleTxt);
                String descriptiontTxt = typedArray.getString(0);
                if (descriptiontTxt != null)
                    mDescriptionTxt.setText(descriptiontTxt);
                hasSwitch = typedArray.getBoolean(1, false);
                mSwitch.setVisibility(hasSwitch ? VISIBLE : GONE);
            } finally {
                // Recycled in finally so the array is released even if reading an attribute
                // throws.
                typedArray.recycle();
            }

    }

    @Override
    public void setEnabled(boolean enable) {
        super.setEnabled(enable);
        // Keeps the switch's enabled state matching the row's.
        mSwitch.setEnabled(enable);
    }

    public void setTitle(String title) {
        mTitleTxt.setText(title);
    }

    public void setDescription(String description) {
        mDescriptionTxt.setText(description);
    }


    public boolean isSwitchChecked() {
        // Rows without a switch always report false, whatever the hidden switch holds.
        return hasSwitch && mSwitch.isChecked();
    }

    public void setSwitchState(boolean isOn) {
        if (hasSwitch) {
            mSwitch.setChecked(isOn);
            // This overwrites any description that came from XML or from setDescription.
            updateDescriptionBasedOnCheckedState();
        }
    }

    public void toggle() {
        if (hasSwitch) {
            mSwitch.toggle();
            updateDescriptionBasedOnCheckedState();
        }
    }

    private void updateDescriptionBasedOnCheckedState() {
        if (hasSwitch) {
            mDescriptionTxt.setText(mSwitch.isChecked() ? R.string.allow : R.string.dont_allow);
        }
    }

}
