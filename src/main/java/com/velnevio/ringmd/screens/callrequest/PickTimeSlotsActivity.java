/*
 * Lets the user pick call time slots for the user whose id arrives as "X_USER_ID" and returns the
 * chosen slots to the caller as "X_TIME_SLOTS". Startup runs as a chain: onCreate calls
 * initApiInformation, whose first success calls loadTimeSlots, whose success calls
 * showAvailableSlots. That last step seeds the TimeSlotPicker and builds one TimeSlotView per
 * suggested slot. The picker's selection is always rebuilt from the slot views' times, and
 * editingIndex records which slot view, if any, is being edited. Picking a time in the picker
 * rewrites that slot view, and days not yet loaded are fetched on demand when the picker changes
 * date.
 */
package com.velnevio.ringmd.screens.callrequest;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.api.RequestCallback;
import app.api.RequestService;
import app.api.ReferenceDataLoader;
import app.util.DateTimeUtils;
import app.util.ResourceHelper;

import com.velnevio.ringmd.customview.TimeSlotPicker;
import com.velnevio.ringmd.customview.TimeSlotView;
import com.velnevio.ringmd.datamodel.model.ApiInformation;
import com.velnevio.ringmd.datamodel.model.DateSlot;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PickTimeSlotsActivity extends BaseActivity {

    private ApiInformation apiInformation;
    private LinearLayout slotsContainer;
    private TimeSlotPicker timeSlotPicker;
    private DateFormat displayDateFormat;
    private DateFormat serverDateFormat;
    private Button confirmButton;
    private long userId;
    /**
     * Position in slotViews of the slot view being edited, or -1 when none is. It starts from the
     * "X_ID" extra and then follows the slot views' edit events.
     */
    private int editingIndex;
    /**
     * Built by createSlotViews in the same order as the suggested slots, so slot view i holds slot
     * i's start time.
     */
    private TimeSlotView[] slotViews;

    /**
     * A tap on a slot view moves the picker to that slot's date and time; the date is derived from
     * the slot's time string by the picker.
     */
    private final View.OnClickListener slotClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v instanceof TimeSlotView) {
                TimeSlotView slotView = (TimeSlotView) v;
                String date = timeSlotPicker.toDateOffset(slotView.getTime());
                timeSlotPicker.setShowingDate(date);
                timeSlotPicker.setShowingTime(slotView.getTime());
            }
        }
    };

    /**
     * Only one slot view is edited at a time: starting an edit on another view closes the current
     * one first.
     */
    private final TimeSlotView.OnTimeSlotEventListener slotEventListener = new TimeSlotView.OnTimeSlotEventListener() {
        @Override
        public void onDoneEditing(TimeSlotView slotView) {
            editingIndex = -1;
        }

        @Override
        public void onStartEditing(TimeSlotView slotView) {
            // Puts the previous editing view back to mode 1, the mode non-edited views get in
            // createSlotViews, and pushes its time into the picker's selection.
            if (editingIndex != -1) {
                slotViews[editingIndex].setMode(1);
                applyEditingSelection(true);
            }
            // The tag is the view's position, set in createSlotViews.
            editingIndex = (Integer) slotView.getTag();
        }
    };

    private final View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Commits an edit still in progress, so the returned selection matches what the slot
            // views show.
            if (editingIndex != -1) {
                slotViews[editingIndex].setMode(1);
                applyEditingSelection(true);
            }
            Intent data = new Intent();
            data.putParcelableArrayListExtra("X_TIME_SLOTS", timeSlotPicker.getSelectedSlots());
            setResult(RESULT_OK, data);
            finish();
        }
    };

    private final TimeSlotPicker.OnPickerEventListener pickerEventListener = new TimeSlotPicker.OnPickerEventListener() {
        @Override
        public void onDateChanged(String date) {
            loadSlotsForDate(date);
        }

        @Override
        public void onTimeSlotClicked(DateSlot.SuggestedSlot slot) {
            // A picker tap only matters while a slot view is being edited. An already selected
            // slot is ignored so that two slot views cannot hold the same time.
            if (editingIndex != -1) {
                if (!timeSlotPicker.isSelectedSlot(slot)) {
                    slotViews[editingIndex].setTime(slot.getStartTime());
                    applyEditingSelection(true);
                }
            }
        }
    };

    /**
     * The loading indicator shown here stays up until loadTimeSlots succeeds and hides it.
     */
    private void initApiInformation() {
        showCancelableLoading(false);
        ReferenceDataLoader.loadApiInformation(new RequestCallback<ApiInformation>() {
            @Override
            public void onSuccess(ApiInformation data, boolean isRequestFinish) {
                if (isFinishing()) return;
                // The success callback can fire more than once. Only the first delivery starts
                // loading slots; later ones just refresh the stored information.
                if (apiInformation == null) {
                    apiInformation = data;
                    loadTimeSlots();
                } else apiInformation = data;
            }

            @Override
            public void onFailure(String errorMessage) {
                if (!isFinishing())
                    showErrorDialog(null, errorMessage, true);
            }
        });
    }

    /**
     * Rebuilds the selection as one SuggestedSlot per slot view, in slot view order, carrying only
     * the start time.
     */
    private List<DateSlot.SuggestedSlot> collectSuggestedSlots() {
        List<DateSlot.SuggestedSlot> suggestedSlots = new ArrayList<>();
        for (TimeSlotView slotView : slotViews) {
            String time = slotView.getTime();
            DateSlot.SuggestedSlot slot = new DateSlot.SuggestedSlot();
            slot.setStartTime(time);
            suggestedSlots.add(slot);
        }
        return suggestedSlots;
    }

    private void loadTimeSlots() {
        RequestService.fetchDateSlots(userId, new RequestCallback<List<DateSlot>>() {
            @Override
            public void onSuccess(List<DateSlot> data, boolean isRequestFinish) {
                if (isFinishing()) return;
                hideLoading();
                showAvailableSlots(data);
            }

            @Override
            public void onFailure(String errorMessage) {
                if (!isFinishing())
                    showErrorDialog(null, errorMessage, true);
            }
        });
    }

    /**
     * Greyed and disabled with a "select slots" prompt when the picker has nothing selected;
     * otherwise enabled with the primary colour.
     */
    private void updateConfirmButton() {
        if (timeSlotPicker.getSelectedSlots() == null || timeSlotPicker.getSelectedSlots().isEmpty()) {
            confirmButton.setBackgroundColor(ResourceHelper.getColorCompat(getResources(), R.color.gray));
            confirmButton.setText(R.string.select_slots);
            confirmButton.setEnabled(false);
        } else {
            confirmButton.setBackgroundColor(ResourceHelper.getColorCompat(getResources(), R.color.primary));
            confirmButton.setText(R.string.prompt_done);
            confirmButton.setEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra reads as 0, so any id that is not positive closes the screen before a
        // layout is set.
        userId = getIntent().getLongExtra("X_USER_ID", 0);
        if (userId <= 0) {
            finish();
            return;
        }

        setContentView(R.layout.pick_time_slots_activity);
        setTitle(R.string.pick_call_slots);
        setHomeEnabled(true);

        slotsContainer = findViewById(R.id.time_slots_container);

        //Prevent the parent from taking touch events from the TimeSlotPicker
        timeSlotPicker = findViewById(R.id.time_slot_picker);
        timeSlotPicker.getParent().requestDisallowInterceptTouchEvent(true);
        // Two formats: serverDateFormat parses the dates in DateSlot, and displayDateFormat
        // produces the date strings the picker and loadSlotsForDate work with.
        displayDateFormat = DateTimeUtils.getIsoDateTimeFormat();
        serverDateFormat = DateTimeUtils.getDateFormat();
        confirmButton = findViewById(R.id.confirm_btn);
        confirmButton.setOnClickListener(confirmClickListener);
        initApiInformation();
    }

    private void showAvailableSlots(List<DateSlot> allSlots) {
        // A non-negative "X_ID" means an existing selection is being edited. Only then are the
        // caller's "X_TIME_SLOTS" reused; otherwise slots are chosen automatically.
        editingIndex = getIntent().getIntExtra("X_ID", -1);

        ArrayList<DateSlot.SuggestedSlot> suggestedSlots = null;
        if (editingIndex >= 0)
            suggestedSlots = getIntent().getParcelableArrayListExtra("X_TIME_SLOTS");

        if (suggestedSlots == null)
            suggestedSlots = chooseSuggestedSlots(allSlots);

        if (suggestedSlots.size() <= 0) {
            showErrorDialog(null, getString(R.string.no_available_suggested_slots), true);
            return;
        }

        // The range starts at the first date returned and spans max_booking_days_ahead days. For
        // example, a first date of the 10th with 14 days ahead ends on the 24th.
        String startDate = allSlots.get(0).getDate();
        String endDate;
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(serverDateFormat.parse(startDate));
            startDate = displayDateFormat.format(calendar.getTime());
            calendar.add(Calendar.DAY_OF_MONTH, apiInformation.max_booking_days_ahead);
            endDate = displayDateFormat.format(calendar.getTime());
        } catch (ParseException e) {
            // If parsing fails, the range falls back to the first and last dates as the server
            // gave them, unformatted.
            endDate = allSlots.get(allSlots.size() - 1).getDate();
        }

        timeSlotPicker.setDateRange(startDate, endDate);
        for (DateSlot slot : allSlots)
            timeSlotPicker.updateDateSlot(slot);
        // The listener is attached after the initial data and before the selection is set, so
        // seeding the dates does not trigger loadSlotsForDate.
        timeSlotPicker.setOnPickerEventListener(pickerEventListener);
        timeSlotPicker.setSelectedSlots(suggestedSlots);
        timeSlotPicker.setShowingDate(allSlots.get(0));
        createSlotViews(suggestedSlots);
        updateConfirmButton();
    }

    private void createSlotViews(List<DateSlot.SuggestedSlot> slots) {
        int len = slots.size();
        LayoutInflater inflater = getLayoutInflater();
        slotViews = new TimeSlotView[len];
        int padding = getResources().getDimensionPixelSize(R.dimen.list_item_padding);
        TimeSlotView timeSlotView;
        for (int i = 0; i < len; i++) {
            timeSlotView = slotViews[i] = new TimeSlotView(this);
            // Index shown to the user is 1-based; the tag keeps the 0-based position used by the
            // listeners.
            timeSlotView.setIndex(i + 1);
            slotViews[i].setTag(i);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = padding;
            params.rightMargin = padding;

            slotsContainer.addView(timeSlotView, params);
            // A divider is inflated after every slot view, including the last one.
            inflater.inflate(R.layout.time_slot_divider, slotsContainer, true);
            slotViews[i].setTime(slots.get(i).getStartTime());
            // Only the view at editingIndex starts in mode 2; with editingIndex -1, every view
            // starts in mode 1.
            if (i == editingIndex)
                slotViews[i].setMode(2);
            else slotViews[i].setMode(1);
            slotViews[i].setOnClickListener(slotClickListener);
            slotViews[i].setOnTimeSlotEventListener(slotEventListener);
        }
    }

    private void loadSlotsForDate(final String dateString) {
        // Dates the picker already holds are not fetched again.
        if (timeSlotPicker.isDataLoaded(dateString)) return;

        try {
            final Date date = displayDateFormat.parse(dateString);
            showCancelableLoading(false);
            RequestService.fetchSuggestedSlots(userId, date, null, new RequestCallback<List<DateSlot.SuggestedSlot>>() {
                @Override
                public void onSuccess(List<DateSlot.SuggestedSlot> data, boolean isRequestFinish) {
                    if (isFinishing()) return;
                    DateSlot slot = new DateSlot();
                    // The DateSlot is keyed by the same display-format string the picker passed
                    // in, not by the parsed Date.
                    slot.setDate(dateString);
                    slot.setSuggestedSlots(data);
                    timeSlotPicker.updateDateSlot(slot);
                    hideLoading();
                }

                @Override
                public void onFailure(String errorMessage) {
                    if (isFinishing()) return;
                    hideLoading();
                    Toast.makeText(PickTimeSlotsActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (ParseException e) {
            // A date that cannot be parsed only shows a toast; no request is sent and no loading
            // indicator was shown.
            Toast.makeText(this, R.string.error_parsing_data, Toast.LENGTH_SHORT).show();
        }
    }

    private void applyEditingSelection(boolean fromPicker) {
        // With false nothing happens; every caller here passes true.
        if (fromPicker) {
            List<DateSlot.SuggestedSlot> slots = collectSuggestedSlots();
            timeSlotPicker.setSelectedSlots(slots);
        }
    }

    /**
     * Takes slots round-robin across dates, one from each date per pass, in list order. For
     * example, with dates A(3 slots), B(1), C(2) and a limit of 4: pass one takes A0, B0, C0, and
     * pass two takes A1 and returns, giving A0, B0, C0, A1.
     */
    private ArrayList<DateSlot.SuggestedSlot> chooseSuggestedSlots(List<DateSlot> dateSlots) {
        ArrayList<DateSlot.SuggestedSlot> selectedSlots = new ArrayList<>();
        // An empty input gives an empty list, which showAvailableSlots reports as "no available
        // slots".
        if (dateSlots.isEmpty()) return selectedSlots;

        int loopCounter = 1;
        // Next unused slot index for each date, all starting at 0.
        int[] slotIndexes = new int[dateSlots.size()];
        // Take one slot per date in turn until the limit is reached or all dates are exhausted
        while (loopCounter != 0 && selectedSlots.size() < apiInformation.max_booking_time_slot) {
            // Reset each pass. It stays 0 only when a full pass adds nothing, meaning every date
            // is exhausted, and that ends the loop.
            loopCounter = 0;
            for (int i = 0; i < dateSlots.size(); i++) {
                DateSlot slot = dateSlots.get(i);
                int totalSlot = slot.getSuggestedSlots().size();

                if (slotIndexes[i] < totalSlot) {
                    selectedSlots.add(slot.getSuggestedSlots().get(slotIndexes[i]));
                    slotIndexes[i]++;

                    if (selectedSlots.size() >= apiInformation.max_booking_time_slot)
                        return selectedSlots;

                    loopCounter = 1;
                }
            }
        }
        return selectedSlots;
    }
}
