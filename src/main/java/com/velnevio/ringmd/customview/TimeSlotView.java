/*
 * Shows one numbered time slot made of an index label, a date line and an edit label. Callers set
 * the index, time string and mode, and setTime and setMode each refresh only their own label.
 * Clicks on the edit label switch between editable and editing, then notify the listener. In
 * view-only mode those clicks are ignored.
 */
package com.velnevio.ringmd.customview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import app.util.DateTimeUtils;
import app.util.FontManager;
import app.util.HtmlUtils;
import app.util.ResourceHelper;

import com.velnevio.ringmd.evideodoc.R;

import java.text.DateFormat;

public class TimeSlotView extends RelativeLayout {
	
	/**
	 * The three modes are compared by value, and setMode accepts only 0 to 2, so adding a mode
	 * means widening that check too.
	 */
	public static final int MODE_VIEW_ONLY = 0;
	public static final int MODE_EDITABLE = 1;
	public static final int MODE_EDITING = 2;
	
	public interface OnTimeSlotEventListener {
		void onStartEditing(TimeSlotView view);
		void onDoneEditing(TimeSlotView view);
	}

	private RelativeLayout container;
	private RingTextView indexTxt;
	private RingTextView dateTxt;
	private RingTextView editTxt;
	
	private DateFormat dateFormatDisplay;
	
	/**
	 * The default of 1 is only what getIndex returns; the index label is not written until
	 * setIndex is called.
	 */
	private int index = 1;
	private String time;
	
	private int mode = MODE_VIEW_ONLY;
	
	private OnTimeSlotEventListener onTimeSlotEventListener;
	
	public TimeSlotView(Context context) {
		this(context, null);
	}

	public TimeSlotView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TimeSlotView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.time_slot_view, this);
		container = (RelativeLayout) findViewById(R.id.container);
		indexTxt = (RingTextView) findViewById(R.id.slot_icon);
		editTxt = (RingTextView) findViewById(R.id.edit_txt);
		editTxt.setOnClickListener(onEditClicked);
		
		dateFormatDisplay = DateTimeUtils.getWeekdayLongFormat();
		dateTxt = (RingTextView) findViewById(R.id.slot_text);
		dateTxt.setAutoShrinkValues(1, getResources().getDimensionPixelSize(R.dimen.text_size_26));
	}
	
	/**
	 * Runs only from setMode after a real change, so the edit label keeps its layout text until
	 * the mode first moves away from view-only. Editing gets the green semibold style, editable
	 * the gray regular one, and view-only clears the text.
	 */
	private void validateEditView() {
		switch (mode) {
		case MODE_EDITABLE:
			editTxt.setText(R.string.edit);
			editTxt.setTextColor(ResourceHelper.getColorCompat(getResources(), R.color.gray));
			FontManager.INSTANCE.applyFont(editTxt, "OpenSans-Regular.ttf");
			break;
		
		case MODE_EDITING:
			editTxt.setText(R.string.editing);
			editTxt.setTextColor(ResourceHelper.getColorCompat(getResources(), R.color.green));
			FontManager.INSTANCE.applyFont(editTxt, "OpenSans-Semibold.ttf");
			break;
			
		default:
			editTxt.setText(null);
			break;
		}
	}
	
	/**
	 * A null or empty time shows the not_set string. Otherwise the stored string is reformatted
	 * with the weekday format chosen in init and rendered as HTML, while the field keeps the raw
	 * value for getTime.
	 */
	private void validateTimeView() {
		String time = getTime();
		if (!TextUtils.isEmpty(time)) {
			time = DateTimeUtils.reformatDate(time, dateFormatDisplay);
			dateTxt.setText(HtmlUtils.htmlToSpanned(time));
		}
		else {
			dateTxt.setText(R.string.not_set);
		}
	}
	
	private OnClickListener onEditClicked = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// View-only slots do not react to clicks at all, and no listener call is made.
			if (mode == MODE_VIEW_ONLY) {
				return;
			}
			
			// The mode is switched before the listener runs, so onStartEditing and onDoneEditing
			// already see the new mode.
			if (mode == MODE_EDITABLE) {
				setMode(MODE_EDITING);
				if (onTimeSlotEventListener != null) {
					onTimeSlotEventListener.onStartEditing(TimeSlotView.this);
				}
			}
			else {
				setMode(MODE_EDITABLE);
				if (onTimeSlotEventListener != null) {
					onTimeSlotEventListener.onDoneEditing(TimeSlotView.this);
				}
			}
		}
	};

	public int getIndex() {
		return index;
	}

	public String getTime() {
		return time;
	}
	
	public void setContainerBgResource(int resId) {
		container.setBackgroundResource(resId);
	}
	
	public void setIndex(int index) {
		this.index = index;
		indexTxt.setText(String.valueOf(index));
	}

	public void setMode(int mode) {
		// Out-of-range values and repeats return early without redrawing; for example, setMode(3)
		// leaves the current mode and label unchanged.
		if (mode < 0 || mode > 2) {
			return;
		}
		if (this.mode == mode) {
			return;
		}
		
		this.mode = mode;
		validateEditView();
	}
	
	public void setOnTimeSlotEventListener(OnTimeSlotEventListener onTimeSlotEventListener) {
		this.onTimeSlotEventListener = onTimeSlotEventListener;
	}

	/**
	 * The raw string is stored first because validateTimeView reads it back through getTime.
	 */
	public void setTime(String time) {
		this.time = time;
		validateTimeView();
	}
}
