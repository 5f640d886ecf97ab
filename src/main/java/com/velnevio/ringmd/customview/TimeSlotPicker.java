/*
 * A FrameLayout that shows a horizontal strip of day cells above a vertical list of time slots for
 * the selected day, plus a pull-down gesture that opens a date dialog. setDateRange builds one
 * DateSlot per day, setShowingDate selects a day and hands its suggested slots to the list
 * adapter, and updateDateSlot fills in slots as data arrives. Date strings are run through
 * toDateOffset so that equal days compare equal as strings. The single calendar field is scratch
 * space reused by most methods, so its value after any call carries no meaning. The listener is
 * told about date changes and slot taps.
 */
package com.velnevio.ringmd.customview;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.DateTimeUtils;
import app.util.ResourceHelper;
import app.util.ViewUtils;

import com.velnevio.ringmd.datamodel.model.DateSlot;
import com.velnevio.ringmd.datamodel.model.DateSlot.SuggestedSlot;
import com.velnevio.ringmd.evideodoc.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TimeSlotPicker extends FrameLayout {
	/**
	 * Finger movement is divided by this, so the content moves half as far as the finger.
	 */
	private static final float DRAG_SCALE = 2.0f;
	/**
	 * Static, but reassigned from the view's configuration by every init call.
	 */
	private static int touchSlop;
	/**
	 * Fraction of the hint's height that must be pulled before releasing opens the date dialog.
	 */
	private static final float PULL_THRESHOLD = 0.75f;
	
	private Calendar calendar;
	private ViewGroup contentContainer;
	private DateFormat dateFormatDefault;
	private DateSlotsAdapter dateSlotsAdapter;
	private RecyclerView dateSlotsRecycler;
	private DatePickerDialog datePickerDialog;
	private DateFormat dateTimeFormatDefault;
	private View emptyView;
	private String endDate;
	/**
	 * Becomes true once the last day cell ends short of the screen edge. From then on every cell
	 * gets a minimum width of screen width divided by the cell count.
	 */
	private boolean autoExpand = false;
	private float lastY;
	private OnPickerEventListener onPickerEventListener;
	private TextView pullMoreHintTxt;
	private String showingDate;
	/**
	 * Index into dateSlots of the highlighted day; -1 means none has been shown yet.
	 */
	private int showingPos = -1;
	private String showingTime;
	private String startDate;
	private DateFormat timeFormatShow;
	private TimeSlotsAdapter timeSlotsAdapter;
	private ListView timeSlotsList;
	
	/**
	 * Shared by both adapters: the strip renders it and the time list reads the selected entry's
	 * suggested slots.
	 */
	private List<DateSlot> dateSlots = new ArrayList<>();
	private List<SuggestedSlot> selectedSlots = new ArrayList<>();
	
	private boolean isDragging = false;
	private boolean isReachThreshold = false;
	
	/**
	 * The chosen day is looked up in dateSlots; a day that is not in the list changes nothing. The
	 * listener is still called here, so a day that is found reports onDateChanged twice: once from
	 * setShowingDate(int) and once below.
	 */
	private DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			calendar.set(year, monthOfYear, dayOfMonth);
			setShowingDate(dateTimeFormatDefault.format(calendar.getTime()));
			if (onPickerEventListener != null) {
				onPickerEventListener.onDateChanged(showingDate);
			}
		}
    };
	private AdapterView.OnItemClickListener onTimeSlotClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long l) {
			Object obj = adapterView.getItemAtPosition(position);
			if (obj instanceof SuggestedSlot) {
				SuggestedSlot slot = (SuggestedSlot) obj;
				processClickEventOnTimeSlot(slot);
			}
		}
	};
	
	/**
	 * Both sides are normalized, so a date-only string matches a stored date-time string for the
	 * same day. Linear search; returns -1 when no day matches.
	 */
	private int findDateSlotPosition(String date) {
		String parsedDate = toDateOffset(date);
		for (int i = 0; i < dateSlots.size(); i++) {
			if (parsedDate.equals(toDateOffset(dateSlots.get(i).getDate()))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A null or empty slot list counts as empty.
	 */
	private void checkToShowEmptyView() {
		List<SuggestedSlot> slots = timeSlotsAdapter.getSlots();
		if (slots != null && !slots.isEmpty()) {
			emptyView.setVisibility(GONE);
			timeSlotsList.setVisibility(VISIBLE);
		} else {
			emptyView.setVisibility(VISIBLE);
			timeSlotsList.setVisibility(INVISIBLE);
		}
	}

	/**
	 * Order matters: the layout must be inflated before findViewById, and the formats and calendar
	 * must exist before toDateOffset, which uses both.
	 */
	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.time_slot_picker, this);
		
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		
		dateTimeFormatDefault = DateTimeUtils.getIsoDateTimeFormat();
		dateFormatDefault = DateTimeUtils.getDateFormat();
		timeFormatShow = new SimpleDateFormat("h:mm a", Locale.US);
		
		calendar = Calendar.getInstance();
		// Start, end and showing date all begin as today. Because equal bounds build no cells, the
		// strip stays empty until setDateRange is called.
		showingDate = startDate = endDate = toDateOffset(dateTimeFormatDefault.format(calendar.getTime()));

		pullMoreHintTxt = (TextView) findViewById(R.id.pull_more_hint_txt);
		
		// init date slot recycler
		contentContainer = (ViewGroup) findViewById(R.id.content_container);
		dateSlotsAdapter = new DateSlotsAdapter(getContext());
		dateSlotsRecycler = (RecyclerView) findViewById(R.id.date_slots_recycler);
		dateSlotsRecycler.setAdapter(dateSlotsAdapter);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
		dateSlotsRecycler.setLayoutManager(linearLayoutManager);
		
		// init time slot list
		timeSlotsAdapter = new TimeSlotsAdapter(getContext());
		timeSlotsList = (ListView) findViewById(R.id.time_slots_list);
		timeSlotsList.setOnItemClickListener(onTimeSlotClickListener);
		timeSlotsList.setAdapter(timeSlotsAdapter);
		
		emptyView = findViewById(R.id.empty_view);
	}

	/**
	 * True when the list has no rows, or when its first row sits flush with the top padding. Only
	 * then may a downward drag become a pull.
	 */
	private boolean isAtTopOfTimeSlotsList() {
		return timeSlotsList.getChildCount() == 0 
				|| (timeSlotsList.getFirstVisiblePosition() == 0 
						&& timeSlotsList.getChildAt(0).getY() == timeSlotsList.getPaddingTop());
	}

	private void processClickEventOnTimeSlot(SuggestedSlot slot) {
		if (onPickerEventListener != null) {
			onPickerEventListener.onTimeSlotClicked(slot);
		}
	}

	/**
	 * Clamps the date into the open interval between start and end, one second inside each bound.
	 * Example: a showing date equal to startDate becomes startDate plus 1000 ms. If that reaches
	 * endDate, endDate itself is pushed 1000 ms past it.
	 */
	private void showDatePicker() {
		try {
			Date newDate = dateTimeFormatDefault.parse(showingDate);
			Date startDate = dateTimeFormatDefault.parse(this.startDate);
			Date endDate = dateTimeFormatDefault.parse(this.endDate);
			
			if (!startDate.before(newDate)) {
				newDate.setTime(startDate.getTime() + 1000);
				showingDate = dateTimeFormatDefault.format(newDate);
			}
			if (!newDate.before(endDate)) {
				endDate.setTime(newDate.getTime() + 1000);
				this.endDate = dateTimeFormatDefault.format(endDate);
			}
			
			calendar.setTime(dateTimeFormatDefault.parse(showingDate));
		} catch (ParseException e) { }
		// Year, month and day are read before the calendar is reused below for the min and max
		// bounds.
		int year = calendar.get(Calendar.YEAR);
		int monthOfYear = calendar.get(Calendar.MONTH);
		int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		
		// The dialog is built once. Its min and max dates are set only then; later calls just move
		// the selected day.
		if (datePickerDialog == null) {
			datePickerDialog = new DatePickerDialog(getContext(), onDateSetListener, year, monthOfYear, dayOfMonth);
			DatePicker datePicker = datePickerDialog.getDatePicker();
			try {
				calendar.setTime(dateTimeFormatDefault.parse(this.startDate));
				datePicker.setMinDate(calendar.getTimeInMillis());
				
				calendar.setTime(dateTimeFormatDefault.parse(this.endDate));
				datePicker.setMaxDate(calendar.getTimeInMillis());
			} catch (ParseException | IllegalArgumentException e) { }
		} else {
			datePickerDialog.updateDate(year, monthOfYear, dayOfMonth);
		}
		datePickerDialog.show();
	}

	/**
	 * The loop compares date strings lexically, which relies on the ISO format sorting in time
	 * order. Trace with start D0 and end D2: D0 and D1 pass the check, and the iteration after D1
	 * adds D2. Both bounds are included, and equal bounds add nothing.
	 */
	private void updateDateSlotsBasedOnDateRange() {
		dateSlots.clear();
		try {
			calendar.setTime(dateTimeFormatDefault.parse(startDate));
			
			String dateString = startDate;
			while (dateString.compareTo(endDate) < 0) {
				dateString = dateTimeFormatDefault.format(calendar.getTime());
				
				DateSlot dateSlot = new DateSlot();
				dateSlot.setDate(dateString);
				dateSlots.add(dateSlot);
				
				calendar.add(Calendar.DAY_OF_MONTH, 1);
			}
			
			dateSlotsAdapter.notifyDataSetChanged();
		} catch (ParseException e) { }
	}

	/**
	 * Only rebinds the date strip; the time list is not touched.
	 */
	private void validateTimeSlots() {
		dateSlotsAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Returns a copy, so callers cannot change the stored selection through it.
	 */
	public ArrayList<SuggestedSlot> getSelectedSlots() {
		return new ArrayList<>(selectedSlots);
	}
	
	/**
	 * True once updateDateSlot has stored a non-null list for that day, even an empty one.
	 */
	public boolean isDataLoaded(String date) {
		int position = findDateSlotPosition(date);
		return position >= 0 && dateSlots.get(position).getSuggestedSlots() != null;
	}
	
	/**
	 * Equality is decided by SuggestedSlot.compareTo, not equals.
	 */
	public boolean isSelectedSlot(SuggestedSlot slot) {
		for (SuggestedSlot _slot : selectedSlots) {
			if (_slot.compareTo(slot) == 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Takes over the gesture only when the press began with the list at its top and the finger
	 * then moves down by more than touchSlop. Upward or smaller moves stay with the children.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				isDragging = isAtTopOfTimeSlotsList();
				if (isDragging) {
					lastY = ev.getY();
				}
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				if (isDragging) {
					float deltaY = ev.getY() - lastY;
					if ((deltaY) > touchSlop) {
						// Resetting lastY here makes onTouchEvent measure the drag from the moment
						// of interception.
						lastY = ev.getY();
						return true;
					}
				}
				break;
			}
			// Other actions are left to the superclass.
			default:
				return super.onInterceptTouchEvent(ev);
		}
		return false;
	}

	/**
	 * Handles the pull: it scrolls the content down by up to the hint's height, swaps the hint
	 * text at the threshold, and on release springs back and may open the dialog.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			// Breaks out to the final return true, which claims the gesture when no child consumed
			// the press.
			case MotionEvent.ACTION_DOWN: {
				break;
			}
			
			case MotionEvent.ACTION_MOVE: {
				// Example: hint height 100, already scrolled 40, finger moved 90. The pull is
				// capped at min(90, 60) = 60 and halved to 30, so scrollY goes from -40 to -70.
				// The rate is then 0.7, which is still below the threshold.
				int deltaY = (int) (ev.getY() - lastY);
				int contentHeightScrolled = Math.abs(contentContainer.getScrollY());
				int dragDelta = (int) ((deltaY > 0) 
						? Math.min(deltaY, pullMoreHintTxt.getHeight() - contentHeightScrolled)
						: -Math.min(-deltaY, contentHeightScrolled));
				dragDelta /= DRAG_SCALE;
				// A move under 2 px halves to zero when cast to int. lastY is then left unchanged,
				// so small moves add up instead of being lost.
				if (dragDelta != 0) {
					contentContainer.scrollBy(0, -dragDelta);
					lastY = ev.getY();
				}
				
				float pulledRate = ((float) Math.abs(contentContainer.getScrollY()) / pullMoreHintTxt.getHeight());
				if (pulledRate > PULL_THRESHOLD) {
					if (!isReachThreshold) {
						isReachThreshold = true;
						pullMoreHintTxt.setText(R.string.release_hint);
					}
				} else {
					if (isReachThreshold) {
						isReachThreshold = false;
						pullMoreHintTxt.setText(R.string.pull_more_hint);
					}
				}
				return true;
			}
			
			// Release always snaps the content back. The dialog opens only if the pull passed the
			// threshold.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				isDragging = false;
				if (isReachThreshold) {
					isReachThreshold = false;
					pullMoreHintTxt.setText(R.string.pull_more_hint);
					showDatePicker();
				}
				contentContainer.scrollTo(0, 0);
				return true;
			}
			
			default:
				return super.onInterceptTouchEvent(ev);
		}
		return true;
	}

	/**
	 * Both bounds are normalized and showingDate is clamped into them. showingPos and the time
	 * list keep their previous values until a date is selected again.
	 */
	public void setDateRange(String startDate, String endDate) {
		this.startDate = toDateOffset(startDate);
		this.endDate = toDateOffset(endDate);
		
		if (this.startDate.compareTo(showingDate) > 0) {
			showingDate = this.startDate;
		} else if (this.endDate.compareTo(showingDate) < 0) {
			showingDate = this.endDate;
		}
		updateDateSlotsBasedOnDateRange();
		validateTimeSlots();
	}
	
	public void setOnPickerEventListener(OnPickerEventListener onPickerEventListener) {
		this.onPickerEventListener = onPickerEventListener;
	}

	/**
	 * Keeps the caller's list reference itself. The caller's later edits to it appear on the next
	 * list refresh.
	 */
	public void setSelectedSlots(List<SuggestedSlot> selectedSlots) {
		this.selectedSlots = selectedSlots;
		timeSlotsAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Wraps the string in a DateSlot only to reuse the lookup by date.
	 */
	public void setShowingDate(String showingDate) {
		DateSlot dateSlot = new DateSlot();
		dateSlot.setDate(showingDate);
		setShowingDate(dateSlot);
	}

	/**
	 * Read by the runnable posted in setSlots to decide where the list scrolls.
	 */
	public void setShowingTime(String showingTime) {
		this.showingTime = showingTime;
	}
	
	/**
	 * Strings of at most 10 characters are parsed as date-only, longer ones as date-time;
	 * unparsable input is returned unchanged. The zone's raw offset is added, without daylight
	 * saving, and the remainder of a day is cut off. Example: 23:00 local in a +02:00 zone is
	 * 21:00 UTC; adding 2 h gives 23:00, which truncates to 00:00. The result is the UTC midnight
	 * of the local date.
	 */
	public String toDateOffset(String dateTimeStr) {
		try {
			if (dateTimeStr.length() <= 10) {
				calendar.setTime(dateFormatDefault.parse(dateTimeStr));
			} else {
				calendar.setTime(dateTimeFormatDefault.parse(dateTimeStr));
			}
			
			long offset = calendar.getTimeInMillis();
			long timeZoneOffset = calendar.getTimeZone().getRawOffset();
			offset += timeZoneOffset;
			offset -= offset % DateUtils.DAY_IN_MILLIS;
			calendar.setTimeInMillis(offset);
			return dateTimeFormatDefault.format(calendar.getTime());
		} catch (ParseException e) { }
		return dateTimeStr;
	}

	/**
	 * The stored dates are already normalized, so a direct string comparison is enough. Only the
	 * time list is refreshed, and only when this day is the one shown; the strip is not rebound.
	 */
	public void updateDateSlot(DateSlot slot) {
		String date = toDateOffset(slot.getDate());
		for (int i = 0; i < dateSlots.size(); i++) {
			if (dateSlots.get(i).getDate().compareTo(date) == 0) {
				dateSlots.get(i).setSuggestedSlots(slot.getSuggestedSlots());
				if (i == showingPos) {
					timeSlotsAdapter.setSlots(dateSlots.get(i).getSuggestedSlots());
				}
				break;
			}
		}
	}
	
	public void setShowingDate(DateSlot dateSlot) {
		int position = findDateSlotPosition(dateSlot.getDate());
		setShowingDate(position);
	}
	
	/**
	 * An out-of-range position, including -1, returns silently without calling the listener.
	 */
	private void setShowingDate(int position) {
		if (position < 0 || position >= dateSlots.size()) {
			return;
		}
		
		DateSlot showingDateSlot = dateSlots.get(position);
		
		showingPos = position;
		showingDate = toDateOffset(showingDateSlot.getDate());
		dateSlotsAdapter.notifyDataSetChanged();
		timeSlotsAdapter.setSlots(showingDateSlot.getSuggestedSlots());
		
		LinearLayoutManager linearLayoutManager = (LinearLayoutManager) dateSlotsRecycler.getLayoutManager();
		if (position < linearLayoutManager.findFirstVisibleItemPosition() 
				|| position > linearLayoutManager.findLastVisibleItemPosition()) {
			// Scrolls an off-screen cell near the centre. itemWidth is the width of the last bound
			// cell and is 0 before any layout.
			linearLayoutManager.scrollToPositionWithOffset(position, (getWidth() - dateSlotsAdapter.getItemWidth()) / 2);
		}
		
		if (onPickerEventListener != null) {
			onPickerEventListener.onDateChanged(showingDate);
		}
		
		// Cleared after setSlots has posted its runnable. That runnable runs later, sees null, and
		// scrolls the list to the top.
		setShowingTime(null);
	}
	
	/**
	 * Backs the time list with the selected day's slots. A null list is allowed and shows zero
	 * rows.
	 */
	private class TimeSlotsAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context mContext;
		private List<SuggestedSlot> slots = new ArrayList<>();

		TimeSlotsAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			mContext = context;
		}

		/**
		 * Builds a probe slot holding only the start time, so a match depends on what compareTo
		 * looks at.
		 */
		private int findTimeSlotPosition(String startTime) {
			if (slots == null) {
				return -1;
			}
			SuggestedSlot timeSlot = new SuggestedSlot();
			timeSlot.setStartTime(startTime);
			for (int i = 0; i < slots.size(); i++) {
				if (slots.get(i).compareTo(timeSlot) == 0) {
					return i;
				}
			}
			return -1;
		}
		
		/**
		 * Shown in "h:mm a" in US English. If the start time cannot be parsed, the raw string is
		 * displayed instead.
		 */
		private String getDisplayHour(SuggestedSlot slot) {
			try {
				String startTime = slot.getStartTime();
				return (startTime.length() <= 10) 
						? timeFormatShow.format(dateFormatDefault.parse(startTime))
						: timeFormatShow.format(dateTimeFormatDefault.parse(startTime));
			} catch (ParseException e) {
				return slot.getStartTime();
			}
		}
		
		private boolean isSelected(SuggestedSlot slot) {
			for (SuggestedSlot _slot : selectedSlots) {
				if (_slot.compareTo(slot) == 0) {
					return true;
				}
			}
			return false;
		}

		@Override
		public int getCount() {
			return (slots != null) ? slots.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return (slots != null) ? slots.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		List<SuggestedSlot> getSlots() {
			return slots;
		}

		/**
		 * The check-mark drawable is built once per new row and shows its icon only in the checked
		 * state. Recycled rows reuse it through the holder.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.time_slot_item, parent, false);
				holder = new ViewHolder();
				holder.timeSlotTxt = (RingCheckedTextView) convertView.findViewById(R.id.time_slot_txt);
				
				StateListDrawable d = new StateListDrawable();
				Drawable checkedIcon = new RingIconDrawable(getContext()).setIcon(1).setIconColor(Color.BLACK);
				d.addState(new int[] {android.R.attr.state_checked}, checkedIcon);
				holder.timeSlotTxt.setCheckMarkDrawable(d);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			SuggestedSlot slot = (SuggestedSlot) getItem(position);
			
			holder.timeSlotTxt.setChecked(isSelected(slot));
			String hour = getDisplayHour(slot);
			holder.timeSlotTxt.setText(hour);
			return convertView;
		}

		/**
		 * The scroll is posted so that it runs after the list has laid out the new rows.
		 */
		void setSlots(List<SuggestedSlot> slots) {
			this.slots = slots;
			
			checkToShowEmptyView();
			notifyDataSetChanged();
			
			timeSlotsList.post(new Runnable() {
				@Override
				public void run() {
					if (showingTime == null) {
						timeSlotsList.setSelectionAfterHeaderView();
					} else {
						int position = findTimeSlotPosition(showingTime);
						if (position >= 0) {
							timeSlotsList.smoothScrollToPosition(position);
						}
					}
				}
			});
		}

		private class ViewHolder {
			RingCheckedTextView timeSlotTxt;
		}
	}
	
	/**
	 * Binds one cell per entry in dateSlots, showing the short day name and the day of the month,
	 * with the showingPos cell highlighted.
	 */
	private class DateSlotsAdapter extends RecyclerView.Adapter<DateSlotsAdapter.DateSlotHolder> {
		private LayoutInflater inflater;
		
		private int itemWidth;

		DateSlotsAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getItemCount() {
			return dateSlots.size();
		}

		int getItemWidth() {
			return itemWidth;
		}

		@Override
		public void onBindViewHolder(final DateSlotHolder holder, final int position) {
			if (autoExpand) {
				int parentWidth = ViewUtils.getScreenSize(getContext()).x;
				int itemMinWidth = parentWidth / getItemCount();
				holder.itemView.setMinimumWidth(itemMinWidth);
			}
			
			// The check on the last cell is posted so it reads the position after layout.
			// autoExpand is set before rebinding, so the full rebind happens at most once.
			if (position == getItemCount() - 1) {
				holder.itemView.post(new Runnable() {
					// check last date slot
					@Override
					public void run() {
						int parentRight = ViewUtils.getScreenSize(getContext()).x;
						if (!autoExpand && holder.itemView.getRight() < parentRight - getPaddingRight()) {
							autoExpand = true;
							dateSlotsAdapter.notifyDataSetChanged();
						}
					}
				});
			}
			
			// Records the width of the view as it is now, which is 0 for a view not yet measured.
			itemWidth = holder.itemView.getWidth();
			
			DateSlot slot = dateSlots.get(position);
			try {
				calendar.setTime(dateTimeFormatDefault.parse(slot.getDate()));
				
				String dateInWeekStr = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.US);
				holder.dateInWeekTxt.setText(dateInWeekStr);
				
				int dateInMonth = calendar.get(Calendar.DATE);
				String dateInMonthStr = String.valueOf(dateInMonth);
				holder.dateInMonthTxt.setText(dateInMonthStr);
				
				if (position == showingPos) {
					holder.itemView.setBackgroundColor(Color.WHITE);
					holder.bottomDivider.setVisibility(View.INVISIBLE);
					holder.dateInWeekTxt.setTextColor(ResourceHelper.getColorCompat(getResources(),R.color.primary));
					holder.dateInMonthTxt.setTextColor(ResourceHelper.getColorCompat(getResources(),R.color.text_dark_gray));
				} else {
					holder.itemView.setBackgroundColor(ResourceHelper.getColorCompat(getResources(),R.color.bgr_gray));
					holder.bottomDivider.setVisibility(View.VISIBLE);
					holder.dateInWeekTxt.setTextColor(ResourceHelper.getColorCompat(getResources(),R.color.text_dark_gray));
					holder.dateInMonthTxt.setTextColor(ResourceHelper.getColorCompat(getResources(),R.color.gray_darker));
				}
			} catch (ParseException e) {}
		}

		@Override
		public DateSlotHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View rootView = inflater.inflate(R.layout.date_slot_row, parent, false);
			return new DateSlotHolder(rootView);
		}

		class DateSlotHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			View bottomDivider;
			TextView dateInMonthTxt;
			TextView dateInWeekTxt;

			DateSlotHolder(View itemView) {
				super(itemView);
				itemView.setOnClickListener(this);
				
				dateInWeekTxt = (TextView) itemView.findViewById(R.id.date_in_week_txt);
				dateInMonthTxt = (TextView) itemView.findViewById(R.id.date_in_month_txt);
				bottomDivider = itemView.findViewById(R.id.bottom_divider);
			}

			/**
			 * Tapping the selected day opens the dialog, and tapping any other day selects it. A
			 * position of -1 during a data change is ignored by setShowingDate.
			 */
			@Override
			public void onClick(View v) {
				int position = getAdapterPosition();
				
				if (position == showingPos) {
					showDatePicker();
				} else {
					setShowingDate(position);
				}
			}
		}
	}
	
	/**
	 * Callback for the hosting screen. onDateChanged receives the normalized date string.
	 */
	public interface OnPickerEventListener {
		void onDateChanged(String date);

		void onTimeSlotClicked(SuggestedSlot slot);
	}
	
	/**
	 * Each constructor runs init, so every instance is inflated and wired the same way.
	 */
	public TimeSlotPicker(Context context) {
		super(context);
		init();
	}

	public TimeSlotPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TimeSlotPicker(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}
}
