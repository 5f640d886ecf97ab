/*
 * Shows a confirmation dialog for a scheduled appointment. It reads the appointment, the
 * practitioner flag, the patient name and the user id from its arguments, then fills in a location
 * line and a confirmation message. It also offers a button that opens the private note screen for
 * that user. newInstance writes the arguments under the same keys that onCreate reads, so the two
 * must stay in step. onCreate must run before onCreateView, because both the view code and the
 * note button rely on the fields it fills.
 */
package com.velnevio.ringmd.screens.callrequest.schedule;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.util.DateTimeUtils;
import app.util.Logger;

import com.velnevio.ringmd.datamodel.model.Appointment;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.base.BaseRingDialog;
import com.velnevio.ringmd.screens.patientprofile.AddPrivateNoteActivity;

import java.text.ParseException;
import java.util.Date;

public class OfflineConfirmationDialog extends BaseRingDialog {

    /**
     * Null when the arguments carry no appointment; onCreateView then dismisses the dialog instead
     * of building a view.
     */
    private Appointment appointment;
    private boolean isPractitioner;
    private long userId;
    private String patientName;

    /**
     * Uses the userId read from the arguments; if getActivity returns null because the dialog is
     * detached, the tap does nothing.
     */
    private void openPrivateNote() {
        BaseActivity mActivity = (BaseActivity) getActivity();
        if (mActivity != null) {
            Intent intent = new Intent(mActivity, AddPrivateNoteActivity.class);
            intent.putExtra("X_USER_ID", userId);
            mActivity.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These keys must match those written in newInstance; a missing flag reads as false and a
        // missing user id as 0.
        appointment = getArguments().getParcelable("X_REQUEST");
        isPractitioner = getArguments().getBoolean("X_IS_PRACTITIONER", false);
        patientName = getArguments().getString("X_PATIENT");
        userId = getArguments().getLong("X_USER_ID");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // With no appointment there is nothing to show, so the dialog is hidden and dismissed even
        // if state was already saved; the base view is still returned.
        if (appointment == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        } else {
            BaseActivity mActivity = (BaseActivity) getActivity();

            setTitle(isPractitioner ? R.string.offline_session_confirm : R.string.offline_appointment_confirm);
            View view = inflater.inflate(R.layout.offline_confirmation_dialog, container, false);

            TextView tvLocation = (TextView) view.findViewById(R.id.location);
            TextView tvConfirMsg = (TextView) view.findViewById(R.id.confirmation_txt);

            // The location line appears only when the appointment has an address; otherwise it is
            // removed from the layout.
            if (appointment.getAddress() != null) {
                tvLocation.setText(String.format(mActivity.getString(R.string.location_colon), appointment.getAddress().getName()));
            } else {
                tvLocation.setVisibility(View.GONE);
            }

            try {
                // An appointment accepted for a time already past gets a fixed message. Otherwise
                // the accepted ISO time is parsed once, and the day-month-year text and the clock
                // text are both taken from that same Date.
                if (appointment.isAcceptedInPastTime()) {
                    if (isPractitioner) {
                        tvConfirMsg.setText(mActivity.getString(R.string.offline_session_past_time_msg));
                    } else {
                        tvConfirMsg.setText(mActivity.getString(R.string.offline_appointment_past_time_msg));
                    }
                } else {
                    Date apptTime = DateTimeUtils.getIsoDateTimeFormat().parse(appointment.getAcceptedCallTime());
                    String date = DateTimeUtils.getDayMonthYearFormat().format(apptTime);
                    String time = DateTimeUtils.getTimeFormat().format(apptTime);
                    if (isPractitioner) {
                        // The practitioner and patient strings both take the patient name, the
                        // date and the time, in that order.
                        tvConfirMsg.setText(String.format(mActivity.getString(R.string.offline_session_msg),
                                patientName,
                                date,
                                time));
                    } else {
                        tvConfirMsg.setText(String.format(mActivity.getString(R.string.offline_appointment_msg),
                                patientName,
                                date,
                                time));
                    }
                }
            } catch (ParseException e) {
                Logger.logDebug("OfflineConfirmationDialog", e.getMessage());
            }

            view.findViewById(R.id.btn_private_note).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPrivateNote();
                }
            });

            // The built view is handed to the base dialog before the base onCreateView runs, which
            // produces the returned view.
            setView(view);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public static OfflineConfirmationDialog newInstance(Appointment request, long userId, String patient, boolean isPractitioner) {
        OfflineConfirmationDialog dialog = new OfflineConfirmationDialog();
        Bundle args = new Bundle();
        args.putParcelable("X_REQUEST", request);
        args.putBoolean("X_IS_PRACTITIONER", isPractitioner);
        args.putString("X_PATIENT", patient);
        args.putLong("X_USER_ID", userId);
        dialog.setArguments(args);
        return dialog;
    }
}
