/*
 * Test screen that loads requests and hands them to a calendar view whose listener methods are
 * empty.
 */
package com.velnevio.ringmd.screens;

import android.os.Bundle;

import app.api.RequestCallback;
import app.api.RequestService;

import com.velnevio.ringmd.customview.RingCalendarView;
import com.velnevio.ringmd.datamodel.model.Request;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;

import java.util.List;

public class TestActivity extends BaseActivity {

    private RingCalendarView calendarView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_activity);
        calendarView = (RingCalendarView) findViewById(R.id.calendar);

        // Passes null as the first argument. On success it sets a fixed duration value before
        // handing over the list; a failure changes nothing.
        RequestService.fetchRequestsUpTo(null, new RequestCallback<List<Request>>() {
            @Override
            public void onSuccess(List<Request> value, boolean isRequestFinish) {
                calendarView.setDurationTime(1490976000000L);
                calendarView.setRequests(value);
            }

            @Override
            public void onFailure(String error) {
            }
        });

        // Both listener methods are empty, so calendar selection and duration changes have no
        // effect here.
        calendarView.setOnCalendarEventListener(new RingCalendarView.OnCalendarEventListener() {
            @Override
            public void onCalendarItemSelected(RingCalendarView.CalendarItem item) {
            }

            @Override
            public void onDurationUpdated(long time, long timeDuration) {
            }
        });
    }
}
