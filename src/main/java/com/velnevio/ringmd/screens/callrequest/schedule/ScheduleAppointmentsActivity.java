/*
 * Lets the signed-in user schedule or edit one appointment for the request passed in the intent,
 * with practitioner or patient wording chosen by the user's role. onCreate reads the request and
 * wires the list and button, then setupAppointments builds the working Appointment and hands it to
 * AppointmentsAdapter. The schedule button checks index 0, shows an offline or online confirmation
 * dialog, and its positive button calls saveAppointment, which updates or confirms through
 * RequestService. On success the screen returns the session type and appointment id to its caller
 * and finishes. Result code 96 reloads practice addresses into the adapter.
 */
package com.velnevio.ringmd.screens.callrequest.schedule;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.RequestCallback;
import app.api.RequestService;
import app.api.SettingsRequests;
import app.cache.UnitPreferences;
import app.util.DateTimeUtils;
import app.util.Logger;

import com.velnevio.ringmd.datamodel.model.Appointment;
import com.velnevio.ringmd.datamodel.model.Request;
import com.velnevio.ringmd.datamodel.model.doctor.PracticeAddress;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.base.BaseRingDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ScheduleAppointmentsActivity extends BaseActivity {
  /**
   * Holds at most one appointment, added by setupAppointments; the click listener and
   * saveAppointment read only index 0.
   */
  private List<Appointment> appointments = new ArrayList<>();
  private RecyclerView appointmentList;
  private AppointmentsAdapter adapter;
  private Request request;
  private User otherUser;
  /**
   * Set from the role in onCreate; picks session or appointment strings and is passed to the
   * adapter and the offline dialog.
   */
  private boolean isPractitioner;
  /**
   * Replaced rather than mutated, in onCreate and after result 96, so the adapter gets each new
   * list through setAddresses.
   */
  private List<PracticeAddress> practiceAddresses = new ArrayList<>();

  private View.OnClickListener scheduleClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // A package request with no unscheduled sessions leaves the list empty, so the button does
      // nothing.
      if (appointments.isEmpty()) {
        return;
      }
      final Appointment appointment = appointments.get(0);
      if (TextUtils.isEmpty(appointment.getAcceptedCallTime())) {
        showErrorDialog(null, isPractitioner ? getString(R.string.error_session_time) : getString(R.string.error_appointment_time), false);
        return;
      }
      if ("offline".equalsIgnoreCase(appointment.getSessionType())) {
        // A location is required only when the accepted time has not passed; a past time also
        // changes the positive label to Proceed.
        if (appointment.getAddress() == null && !appointment.isAcceptedInPastTime()) {
          showErrorDialog(null, getString(R.string.error_select_location), false);
          return;
        }
        final BaseRingDialog dialog = OfflineConfirmationDialog.newInstance(appointment, otherUser.getId(), otherUser.getName(), isPractitioner);
        dialog.setStyle(1);
        dialog.setPositiveButton(appointment.isAcceptedInPastTime() ? R.string.proceed : R.string.ok, new BaseRingDialog.ButtonClickListener() {
          @Override
          public void onClick(DialogFragment dialog, int which) {
            saveAppointment();
          }
        }, true);
        dialog.setNegativeButton(R.string.cancel, null, true);
        dialog.showAllowingStateLoss(getSupportFragmentManager(), "BaseRingDialog_offline_schedule_confirmation");
      } else {
        // The ISO accepted time is reformatted into separate date and time strings for the
        // message; if it does not parse, only a debug log is written and no dialog appears.
        Date date;
        try {
          date = DateTimeUtils.getIsoDateTimeFormat().parse(appointment.getAcceptedCallTime());

          SimpleDateFormat dateFormat = DateTimeUtils.getDayMonthYearFormat();
          String dateString = dateFormat.format(date);
          SimpleDateFormat timeFormat = DateTimeUtils.getTimeFormat();
          String timeString = timeFormat.format(date);
          BaseRingDialog dialog = new BaseRingDialog();
          dialog.setStyle(1);
          dialog.setTitle(isPractitioner ? R.string.session_confirmation : R.string.appointment_confirmation);
          dialog.setMessage(getString(R.string.schedule_confirm_message, otherUser.getName(), dateString, timeString));
          dialog.setPositiveButton(R.string.ok, new BaseRingDialog.ButtonClickListener() {
            @Override
            public void onClick(DialogFragment dialog, int which) {
              saveAppointment();
            }
          }, true);
          dialog.setNegativeButton(R.string.cancel, null, true);
          dialog.showAllowingStateLoss(getSupportFragmentManager(), "BaseRingDialog_schedule_confirmation");
        } catch (ParseException e) {
          Logger.logDebug("ScheduleAppointmentsActivity", e.getMessage());
        }
      }
    }
  };

  /**
   * Runs from either dialog's positive button; a positive id updates an existing appointment,
   * otherwise the appointment is confirmed against the request id.
   */
  private void saveAppointment() {
    showLoading();
    Appointment appointment = appointments.get(0);
    if (appointment.getId() > 0) {
      RequestService.saveAppointment(appointment, appointmentCallback);
    } else {
      RequestService.confirmAppointment(request.getId(), appointment, appointmentCallback);
    }
  }

  /**
   * Shared by both save paths; success returns the server's session type and id with RESULT_OK and
   * closes, while failure keeps the screen open and shows the message.
   */
  private RequestCallback<Appointment> appointmentCallback = new RequestCallback<Appointment>() {

    @Override
    public void onSuccess(Appointment resource, boolean isRequestFinish) {
      hideLoading();
      Intent intent = new Intent();
      intent.putExtra("X_SESSION_TYPE", resource.getSessionType());
      intent.putExtra("X_APPOINTMENT_ID", resource.getId());
      setResult(Activity.RESULT_OK, intent);
      finish();
    }

    @Override
    public void onFailure(String message) {
      hideLoading();
      showErrorDialog(null, message, false);
    }
  };

  /**
   * For a package request, with 5 sessions and 2 existing appointments, selected is first 3, so
   * one new appointment is added, then 5 - 3 + 1 = 3, the existing count plus one; with 5
   * existing, nothing is added and selected ends at 6.
   */
  private void setupAppointments() {
    Appointment appointment = null;
    int duration = UnitPreferences.getSettings().time_slot_duration_in_minutes;
    // Stays 1 in every branch and is passed straight to the adapter.
    int type = 1;
    int selected = 1;
    int total = 1;
    String name;
    if (request.isPackageRequest()) {
      otherUser = request.getUser();
      total = request.getNumberOfSessions();
      name = otherUser.getName();
      selected = total - request.getAppointments().size();
      if (selected > 0) {
        appointment = new Appointment("Request");
        appointments.add(appointment);
      }
      selected = total - selected + 1;
    } else {
      // With no assigned appointment, one is built from the request's call time, using the
      // appointment id when positive and the request id otherwise; without a call time only the
      // request id is set.
      if (request.getAssignedAppointments().isEmpty()) {
        if (!TextUtils.isEmpty(request.getCallTime())) {
          appointment = new Appointment("Request");
          appointment.setId(request.getAppointmentId() > 0 ? request.getAppointmentId() : request.getId());
          appointment.setAcceptedCallTime(request.getCallTime());
          if (request.getRequest() != null) {
            appointment.setRequestId(request.getRequest().getId());
          }
          appointment.setAddress(request.getAddress());
          appointment.setSessionType(request.getSessionType());
        } else {
          appointment = new Appointment("Request");
          appointment.setRequestId(request.getId());
        }
      } else {
        appointment = request.getAssignedAppointments().get(0);
      }
      // The request's session type or a referral overrides what the appointment held: offline or
      // referral becomes OfflineAppointment, anything else becomes an online AssignedAppointment.
      if ("offline".equalsIgnoreCase(request.getSessionType()) || request.isReferralRequest()) {
        appointment.setType("OfflineAppointment");
        appointment.setSessionType("offline");
      } else {
        appointment.setType("AssignedAppointment");
        appointment.setSessionType("online");
      }
      // The other party is the nested request's user when there is one, else the receiver.
      otherUser = request.getRequest() != null ? request.getRequest().getUser() : request.getReceiver();
      name = otherUser != null ? otherUser.getName() : null;
      appointments.add(appointment);
    }
    // Without another party the adapter is never set and an error dialog is shown instead.
    if (otherUser == null) {
      showErrorDialog(null, getString(R.string.not_found), true);
    } else {
      adapter = new AppointmentsAdapter(this,
          duration,
          selected,
          appointments,
          total,
          type,
          SettingsRequests.getReliableTime(),
          isPractitioner, practiceAddresses, name, request.isReferralRequest());
      appointmentList.setAdapter(adapter);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case 96:
        // The adapter null check skips the refresh when setup found no other party; the returned
        // user replaces the current one and its addresses are rebound across the whole list.
        if (resultCode == Activity.RESULT_OK && adapter != null) {
          user = data.getParcelableExtra("X_USER");
          practiceAddresses = ((Provider) this.user).getPracticeAddresses();
          adapter.setAddresses(practiceAddresses);
          adapter.notifyDataSetChanged();
        }
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_schedule_appointments);
    // The role and addresses are read from the user before the request, so titles are set even if
    // the screen then closes.
    isPractitioner = "practitioner".equalsIgnoreCase(user.getRole());
    if (isPractitioner) {
      setTitle(R.string.edit_sessions);
    } else {
      setTitle(R.string.edit_appointments);
    }
    practiceAddresses = ((Provider) user).getPracticeAddresses();

    request = getIntent().getParcelableExtra("X_REQUEST");
    // Without a request the screen closes before any view is wired.
    if (request == null) {
      finish();
      return;
    }

    appointmentList = (RecyclerView) findViewById(R.id.list_appointments);
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    appointmentList.setLayoutManager(layoutManager);

    Button scheduleBtn = (Button) findViewById(R.id.schedule_btn);
    scheduleBtn.setOnClickListener(scheduleClickListener);

    // Must run after appointmentList has its layout manager, because it sets the adapter on that
    // list.
    setupAppointments();
  }

  interface AppointmentCallback {
    void onConfirmed();
  }
}
