/*
 * Lets the user pick a date and a time slot for an existing request, then submits the choice.
 * onCreate fetches the available dates and selects the first one. Each date change refetches that
 * day's slots, auto-selects the first slot and rebuilds the list. The date picker is limited to
 * the fetched dates, and list taps change the chosen slot. Text watchers on both fields keep the
 * confirm button in step with selectedDate and selectedTimeSlot. Confirming sends either a confirm
 * call or a schedule call, depending on the offline flag. On success the returned request comes
 * back as the activity result and the screen finishes.
 */
package com.velnevio.ringmd.screens.callrequest.schedule;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import app.api.RequestCallback;
import app.api.RequestService;
import app.api.RequestService2;
import app.util.DateTimeUtils;
import app.util.ResourceHelper;

import com.velnevio.ringmd.datamodel.model.InstantRequest;
import com.velnevio.ringmd.datamodel.model.TimeSlot;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TimePickerActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private EditText dateEdt;
    private EditText timeEdt;
    private Button confirmButton;
    private ListView timeSlotsList;

    private SimpleDateFormat dateFormat = DateTimeUtils.getDayMonthYearFormat();
    private SimpleDateFormat timeFormat = DateTimeUtils.getTime24Format();
    /**
     * apiTimeFormat parses the start and end strings of each slot; timeFormat renders them as
     * 24-hour clock text.
     */
    private SimpleDateFormat apiTimeFormat = DateTimeUtils.getIsoDateTimeFormat();

    /**
     * Filled once in onCreate; showDatePicker reads it, so the picker can only open after the
     * dates have loaded.
     */
    private List<Date> availableDates;
    private List<TimeSlot> timeSlots;

    /**
     * Built on the first showDatePicker call and reused afterwards, so its selectable days and
     * initial date come from the state at that first call.
     */
    private DatePickerDialog datePickerDialog;
    /**
     * Shared by the date listener and showDatePicker; setting year, month and day keeps the
     * time-of-day fields from its last setTime.
     */
    private Calendar calendar;
    private long requestId;

    private Date selectedDate;
    private TimeSlot selectedTimeSlot;

    /**
     * Chooses the service type, whether confirm or schedule is sent, and whether back cancels the
     * request.
     */
    private boolean isOfflineVisit;

    private int grayColor;
    private int instantButtonColor;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // In offline mode, leaving by back still cancels this instant request. No callback
        // is passed, so its result is never handled here.
        if (isOfflineVisit) {
            RequestService2.cancelInstantRequest(requestId, null);
        }
    }

    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
            // The month arrives zero-based, matching Calendar, because the picker was created from
            // calendar.get(Calendar.MONTH).
            calendar.set(year, month, day);
            setSelectedDate(calendar.getTime());
        }
    };

    /**
     * Both edit fields use this watcher, so every setText in updateDateText or updateTimeText also
     * re-evaluates the confirm button.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateConfirmButton();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.time_picker_activity);
        setTitle(R.string.pick_a_time_slot);
        setHomeEnabled(true);
        calendar = Calendar.getInstance();
        grayColor = ResourceHelper.getColorCompat(getResources(), R.color.gray);
        instantButtonColor = ResourceHelper.getColorCompat(getResources(), R.color.instant_btn_bgr);

        dateEdt = (EditText) findViewById(R.id.date_edt);
        dateEdt.setOnClickListener(this);
        dateEdt.addTextChangedListener(textWatcher);
        timeEdt = (EditText) findViewById(R.id.time_edt);
        timeEdt.addTextChangedListener(textWatcher);
        timeSlotsList = (ListView) findViewById(R.id.time_slots_list);
        timeSlotsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        confirmButton = (Button) findViewById(R.id.confirm_btn);
        confirmButton.setOnClickListener(this);

        isOfflineVisit = getIntent().getBooleanExtra("IS_OFFLINE_VISIT", false);
        // A missing id reads as 0, and that value is still sent by the submit and cancel calls.
        requestId = getIntent().getLongExtra("X_REQUEST_ID", 0);

        showCancelableLoading(false);
        RequestService.fetchAvailableDates(getServiceType(), new RequestCallback<List<Date>>() {
            @Override
            public void onSuccess(List<Date> dates, boolean isRequestFinish) {
                if (isFinishing()) {
                    return;
                }
                if (dates.isEmpty()) {
                    showErrorDialog(null, getString(R.string.no_available_time_slots), true);
                } else {

                    // Hiding the loading indicator is posted to the main looper so it runs on the
                    // UI thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                        }
                    });
                    availableDates = dates;
                    // Selecting the first date immediately starts the slot fetch for that day.
                    setSelectedDate(availableDates.get(0));
                }
            }

            @Override
            public void onFailure(String message) {
                if (isFinishing()) {
                    return;
                }
                hideLoading();
                showErrorDialog(null, message, true);
            }
        });
    }

    /**
     * Every date change, from the initial load or from the picker, triggers a new slot fetch; the
     * previous slot stays selected until that fetch returns.
     */
    private void setSelectedDate(Date date) {
        selectedDate = date;
        updateDateText();
        loadTimeSlots(selectedDate);
    }

    private void updateDateText() {
        dateEdt.setText(formatDate(selectedDate));
    }

    private String formatDate(Date date) {
        return dateFormat.format(date);
    }

    private void setSelectedTimeSlot(TimeSlot timeSlot) {
        selectedTimeSlot = timeSlot;
        updateTimeText();
    }

    private void updateTimeText() {
        timeEdt.setText(formatTimeSlot(selectedTimeSlot));
    }

    /**
     * Returns null when parsing fails or the slot is null, since the NullPointerException is
     * caught too; setSelectedTimeSlot(null) therefore clears the time field. A slot running from
     * 09:00 to 09:30 fills time_slot_format with "09:00" and "09:30".
     */
    private String formatTimeSlot(TimeSlot timeSlot) {
        try {
            Date startTime = apiTimeFormat.parse(timeSlot.getStartTime());
            String timeStart = timeFormat.format(startTime);
            Date endTime = apiTimeFormat.parse(timeSlot.getEndTime());
            String timeEnd = timeFormat.format(endTime);
            return getString(R.string.time_slot_format, timeStart, timeEnd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void updateConfirmButton() {
        // Confirm is enabled only when both a date and a slot are chosen, and its colour switches
        // between the enabled and gray colours.
        boolean isEnabled = selectedDate != null && selectedTimeSlot != null;
        confirmButton.setEnabled(isEnabled);

        int bgColor = isEnabled ? instantButtonColor : grayColor;
        confirmButton.setBackgroundColor(bgColor);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.date_edt: {
                showDatePicker();
                break;
            }
            case R.id.confirm_btn: {
                submitTimeSlot();
                break;
            }
        }
    }

    /**
     * Shared by confirmRequest and scheduleRequest. On success it returns the request under
     * "X_REQUEST" with RESULT_OK; on failure it keeps the screen open so the user can retry.
     */
    private RequestCallback<InstantRequest> requestCallback = new RequestCallback<InstantRequest>() {
        @Override
        public void onSuccess(InstantRequest request, boolean isRequestFinish) {
            if (isFinishing()) {
                return;
            }
            hideLoading();
            Intent intent = new Intent();
            intent.putExtra("X_REQUEST", request);
            TimePickerActivity.this.setResult(Activity.RESULT_OK, intent);
            TimePickerActivity.this.finish();

        }

        @Override
        public void onFailure(String message) {
            if (isFinishing()) {
                return;
            }
            hideLoading();
            showErrorDialog(null, message, false);
        }
    };

    // Submits the selected time slot for the request.
    private void submitTimeSlot() {
        showLoading();
        if (isOfflineVisit) {
            // Both calls send the same slot to the same callback; they differ only in which
            // request service call is made.
            RequestService2.confirmRequest(requestId, selectedTimeSlot, requestCallback);
        } else {
            RequestService2.scheduleRequest(requestId, selectedTimeSlot, requestCallback);
        }
    }

    // Fills the list with the loaded time slots and checks the selected one.
    private void showTimeSlots() {
        // Rows follow the order of timeSlots, so a list position indexes timeSlots directly in
        // onItemClick.
        List<String> timeSlotText = new ArrayList<>();
        for (TimeSlot ts : timeSlots) {
            timeSlotText.add(formatTimeSlot(ts));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                TimePickerActivity.this, R.layout.time_slot_row, timeSlotText);
        timeSlotsList.setAdapter(adapter);
        // Only the first slot equal to the selection is checked, using TimeSlot.equals.
        for (int i = 0; i < timeSlots.size(); i++) {
            if (timeSlots.get(i).equals(selectedTimeSlot)) {
                timeSlotsList.setItemChecked(i, true);
                break;
            }
        }
        timeSlotsList.setOnItemClickListener(this);
    }

    private void loadTimeSlots(Date date) {
        showCancelableLoading(false);
        RequestService.fetchTimeSlots(getServiceType(), date,
                new RequestCallback<List<TimeSlot>>() {
                    @Override
                    public void onSuccess(List<TimeSlot> result, boolean isRequestFinish) {
                        if (isFinishing()) {
                            return;
                        }
                        hideLoading();
                        timeSlots = result;
                        // The first slot is auto-selected; an empty day yields null, which
                        // disables confirm before the error dialog appears.
                        TimeSlot slot = timeSlots.isEmpty() ? null : timeSlots.get(0);
                        setSelectedTimeSlot(slot);
                        showTimeSlots();
                        if (timeSlots.isEmpty()) {
                            showErrorDialog(null, ResourceHelper.getCleanString(getResources(),
                                    R.string.no_available_time_slots), false);
                        }
                    }

                    @Override
                    public void onFailure(String message) {
                        if (isFinishing()) {
                            return;
                        }
                        hideLoading();
                        // On failure the list is cleared and the selection reset, so a slot from
                        // an earlier date cannot be submitted.
                        timeSlots = new ArrayList<TimeSlot>();
                        setSelectedTimeSlot(null);
                        showTimeSlots();
                        showErrorDialog(null, message, false);
                    }
                });
    }

    private void showDatePicker() {
        if (datePickerDialog == null) {
            Date date = selectedDate;

            // Reads selectedDate, which is always set once the dates have loaded, because the
            // first date is selected right away.
            calendar.setTime(date);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            datePickerDialog = DatePickerDialog
                    .newInstance(dateSetListener, year, month, day);
            // Each available Date becomes a Calendar, so only those days can be tapped in the
            // picker.
            Calendar[] selectableDays = new Calendar[availableDates.size()];
            for (int i = 0; i < availableDates.size(); i++) {
                Date datePickerDate = availableDates.get(i);
                Calendar selectableDate = Calendar.getInstance();
                selectableDate.setTime(datePickerDate);
                selectableDays[i] = selectableDate;
            }
            datePickerDialog.setSelectableDays(selectableDays);
        }
        datePickerDialog.show(getSupportFragmentManager(), "DATE_PICKER_DIALOG");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Updates only the selection and text fields; the list's own single-choice mode shows the
        // check.
        TimeSlot timeSlot = timeSlots.get(position);
        setSelectedTimeSlot(timeSlot);
    }

    /**
     * The two launchers differ in the offline flag and the request code, 105 here and 104 for
     * instant visits, so the caller can tell the results apart.
     */
    public static void launchOfflineVisit(Activity activity, long requestId) {
        Intent intent = new Intent(activity, TimePickerActivity.class);
        intent.putExtra("IS_OFFLINE_VISIT", true);
        intent.putExtra("X_REQUEST_ID", requestId);
        activity.startActivityForResult(intent, 105);
    }

    public static void launchInstantVisit(Activity activity, long requestId) {
        Intent intent = new Intent(activity, TimePickerActivity.class);
        intent.putExtra("IS_OFFLINE_VISIT", false);
        intent.putExtra("X_REQUEST_ID", requestId);
        activity.startActivityForResult(intent, 104);
    }

    // Service type key passed to the schedule lookups.
    public String getServiceType() {
        return (isOfflineVisit) ? "SG_OFFLINE_CLINIC_VISIT"
                : "SG_INSTANT_CALL_CONSULTATION";
    }

}
