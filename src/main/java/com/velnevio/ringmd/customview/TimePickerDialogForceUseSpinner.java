/*
 * Shows a time picker dialog that puts its TimePicker into spinner mode by swapping the picker's
 * internal delegate through reflection, and whose minute spinner steps by a fixed interval. The
 * constructor seeds the base dialog with a minute index and swaps the delegate. onAttachedToWindow
 * then finds the hour and minute NumberPickers by framework ids, allows hours 0 to 24 and relabels
 * the minutes. Because the minute spinner holds an index, onClick multiplies it by the interval
 * and updateTime divides by it. If the swap fails, the interval becomes 1 and the picker works in
 * whole minutes.
 */
package com.velnevio.ringmd.customview;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A simple dialog containing an {@link TimePicker}.
 * Can force use spinner and control time interval by using minute step.
 */

public class TimePickerDialogForceUseSpinner extends TimePickerDialog {

    /**
     * Seeds the hour spinner on attach and decides whether the minute spinner starts with only 00.
     */
    private int mInitHour;
    /**
     * Divisor between real minutes and spinner index; forceUseSpinner resets it to 1 when the swap
     * fails.
     */
    private int mTimePickerInterval;
    private final OnTimeSetListener mTimeSetListener;

    /**
     * Both pickers are set only in onAttachedToWindow, so onClick and updateTime rely on the
     * dialog having been attached.
     */
    private TimePicker mTimePicker;
    private NumberPicker mMinuteSpinner;

    public TimePickerDialogForceUseSpinner(Context context, OnTimeSetListener timeSetListener,
                                           int initHour, int initMinute, int minuteInterval, boolean is24HourView) {
        // The base dialog gets no listener, so only onClick reports a time, after scaling the
        // minute index. The minute spinner holds that index, as updateTime sets it.
        super(context, null, initHour, initMinute / minuteInterval, is24HourView);

        mTimePickerInterval = minuteInterval;

        // Integer division rounds down to a step: 45 with interval 15 gives index 3, and 50 also
        // gives 3.
        forceUseSpinner(context, initHour, initMinute / minuteInterval, is24HourView);

        mInitHour = initHour;

        mTimeSetListener = timeSetListener;
    }

    /**
     * Hour 24 only allows minute 00; any other hour shows the minute steps.
     */
    private void adjustMinuteSpinner (int oldVal, int newVal) {
        // Only moves into or out of hour 24 change the minute spinner; a move between two other
        // hours leaves it as it is.
        if (oldVal != 24 && newVal == 24) {
            // The range shrinks to a single value first, so the one-label array covers it.
            mMinuteSpinner.setMaxValue(0);

            mMinuteSpinner.setDisplayedValues(new String[]{String.format(Locale.US,
                    "%02d", 0)});
        } else if (oldVal == 24 && newVal != 24) {
            try {
                mMinuteSpinner.setMaxValue(60 / mTimePickerInterval - 1);
            } catch (Exception e) {

            }

            // With interval 15 the maximum index is 60 / 15 - 1 = 3.
            mMinuteSpinner.setMaxValue(60 / mTimePickerInterval - 1);

            List<String> displayedValues = new ArrayList<String>();
            // With interval 15 this yields 00, 15, 30, 45, one label per index 0 to 3.
            for(int i = 0; i < 60; i += mTimePickerInterval) {
                displayedValues.add(String.format(Locale.US, "%02d", i));
            }
            mMinuteSpinner.setDisplayedValues(displayedValues.toArray(new String[displayedValues
                    .size()]));
        }
    }

    /**
     * Tries the field by name; if that throws, it falls back to the first declared field of the
     * given type. It returns null when neither matches, and the caller's catch then absorbs the
     * resulting exception.
     */
    private static Field findField(Class clazz, Class type, String name) {
        try {
            Field field = clazz.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (Exception e) {
            for (Field field : clazz.getDeclaredFields()) {
                if (field.getType() == type) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }

        return null;
    }

    private void forceUseSpinner(Context context, int initHour, int initMinute, boolean is24HourView) {
        // Below Lollipop nothing is swapped and the interval stays as given.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;

        try {
            TimePicker timePicker = (TimePicker) findField(TimePickerDialog.class,
                    TimePicker.class, "mTimePicker").get(this);
            Field mDelegate = findField(TimePicker.class, Class.forName("android.widget.TimePicker$TimePickerDelegate"), "mDelegate");
            Object delegate = mDelegate.get(timePicker);
            Class<?> spinnerDelegateClass;

            // API 21 uses a different delegate class name from later levels.
            if (Build.VERSION.SDK_INT != 21)
                spinnerDelegateClass = Class.forName("android.widget.TimePickerSpinnerDelegate");
            else
                spinnerDelegateClass = Class.forName("android.widget.TimePickerClockDelegate");

            // The picker already uses the target delegate, so nothing needs replacing.
            if (delegate.getClass() == spinnerDelegateClass)
                return;

            // Drops the old delegate and its child views so the new delegate can build its own
            // layout inside the picker.
            mDelegate.set(timePicker, null);
            timePicker.removeAllViews();

            Constructor spinnerDelegateConstructor = spinnerDelegateClass.getConstructor(
                    TimePicker.class, Context.class, AttributeSet.class, int.class, int.class);
            spinnerDelegateConstructor.setAccessible(true);
            mDelegate.set(timePicker, spinnerDelegateConstructor.newInstance(
                    timePicker, context, null, android.R.attr.timePickerStyle, 0));

            // The new delegate starts from its defaults, so the 24-hour flag, hour, minute index
            // and change listener are applied again.
            timePicker.setIs24HourView(is24HourView);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                timePicker.setHour(initHour);
                timePicker.setMinute(initMinute);
            } else {
                timePicker.setCurrentHour(initHour);
                timePicker.setCurrentMinute(initMinute);
            }

            timePicker.setOnTimeChangedListener(this);
        } catch (Exception e) {
            // The picker keeps its own mode, so it works in whole minutes.
            super.updateTime(initHour, initMinute * mTimePickerInterval);
            mTimePickerInterval = 1;
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Any failure here is printed, and the picker keeps its stock spinners.
        try {
            Class<?> classForid = Class.forName("com.android.internal.R$id");
            mTimePicker = (TimePicker) this.findViewById(classForid.getField("timePicker").getInt(null));
            // Blocks focus on the spinners' children, so their text fields cannot take focus.
            mTimePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);

            Field field = classForid.getField("hour");

            NumberPicker mHourSpinner = (NumberPicker) mTimePicker.findViewById(
                    field.getInt(null));
            mHourSpinner.setMinValue(0);
            // A maximum of 24 adds hour 24 beyond the usual 0 to 23.
            mHourSpinner.setMaxValue(24);
            mHourSpinner.setValue(mInitHour);

            mHourSpinner.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal,
                                          int newVal) {

                    adjustMinuteSpinner(oldVal, newVal);
                }
            });

            field = classForid.getField("minute");

            mMinuteSpinner = (NumberPicker) mTimePicker.findViewById(field.getInt(null));
            mMinuteSpinner.setMinValue(0);

            // Simulated transitions: (0, 24) collapses the minutes to 00, and (24, 0) builds the
            // stepped labels.
            if (mInitHour == 24) {
                adjustMinuteSpinner(0, 24);
            } else {
                adjustMinuteSpinner(24, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Negative cancels the dialog, positive reports the time, and any other button does
        // nothing.
        if (which != DialogInterface.BUTTON_NEGATIVE) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if (mTimeSetListener != null) {
                    int hour, minute;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        hour = mTimePicker.getHour();
                        minute = mTimePicker.getMinute();
                    } else {
                        hour = mTimePicker.getCurrentHour();
                        minute = mTimePicker.getCurrentMinute();
                    }
                    // Example: hour 9 with index 2 and interval 15 reports 9:30.
                    mTimeSetListener.onTimeSet(mTimePicker, hour
                            , minute * mTimePickerInterval);
                }
            }
        } else {
            cancel();
        }
    }

    /**
     * This override and the two setTitle overrides ignore their arguments, so titles set through
     * them never show.
     */
    @Override
    public void setCustomTitle (View customTitleView) {

    }

    @Override
    public void setTitle(int titleId) {

    }

    @Override
    public void setTitle(CharSequence title) {

    }

    /**
     * Turns real minutes into a spinner index: 40 with interval 15 becomes 2, so minutes between
     * steps round down.
     */
    @Override
    public void updateTime(int hourOfDay, int minuteOfHour) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mTimePicker.setHour(hourOfDay);
            mTimePicker.setMinute(minuteOfHour / mTimePickerInterval);
        } else {
            mTimePicker.setCurrentHour(hourOfDay);
            mTimePicker.setCurrentMinute(minuteOfHour / mTimePickerInterval);
        }
    }
}
