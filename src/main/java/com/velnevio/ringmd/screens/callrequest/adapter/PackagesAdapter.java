/*
 * Binds each Request to an appointment row. The name and avatar come from the clinic or the peer,
 * the date and time from the first assigned appointment or the call time, and the background shows
 * whether that time has passed. A description string is chosen by peer role, appointment type and
 * state. bindItem stores the Request as the tag of the row and of the avatar. One shared click
 * listener reads that tag and routes by view ID to a profile, a detail screen, a conversation,
 * scheduling or a support dialog.
 */
package com.velnevio.ringmd.screens.callrequest.adapter;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;

import app.util.DateTimeUtils;
import app.util.HtmlUtils;
import app.util.IntentUtils;

import com.velnevio.ringmd.application.RingApplication;
import com.velnevio.ringmd.datamodel.model.Appointment;
import com.velnevio.ringmd.datamodel.model.Clinic;
import com.velnevio.ringmd.datamodel.model.Request;
import com.velnevio.ringmd.datamodel.model.datetime.ReliableTime;
import com.velnevio.ringmd.datamodel.model.user.Patient;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.callrequest.ConsultationDetailActivity;
import com.velnevio.ringmd.screens.callrequest.PatientApptDetailActivity;
import com.velnevio.ringmd.screens.callrequest.schedule.ScheduleAppointmentsActivity;
import com.velnevio.ringmd.screens.conversation.ConsultationReportsActivity;
import com.velnevio.ringmd.screens.doctorprofile.ProviderProfileActivity;
import com.velnevio.ringmd.screens.patientprofile.PatientProfileActivity;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

public class PackagesAdapter extends BaseAppointmentsAdapter {

    public PackagesAdapter(BaseActivity activity, List<Request> requests, User user, ReliableTime reliableTime) {
        super(activity, requests, user, reliableTime);
    }

    /**
     * Shared by every row, it reads the Request from the clicked view's tag. Requests without a
     * parent request ignore clicks.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Request request = (Request) v.getTag();
            final Request parentRequest = request.getRequest();
            final User peer = request.getUser();
            if (parentRequest == null) {
                return;
            }
            switch (v.getId()) {

                case R.id.action_message: {
                    IntentUtils.openConversation(activity, peer);
                    break;
                }

                // Scheduling opens only for provider users. For others the click does nothing.
                case R.id.action_schedule: {
                    if (isProviderUser) {
                        openSchedule(request);
                    }
                    break;
                }

                // Opens the provider or patient profile depending on the peer's role. A peer with
                // neither role opens nothing.
                case R.id.avatar: {
                    if (Provider.isProvider(peer)) {
                        final Intent intent = new Intent(activity, ProviderProfileActivity.class);
                        intent.putExtra("X_USER_ID", peer.getId());
                        activity.startActivity(intent);

                    } else if (Patient.isPatient(peer)) {
                        final Intent intent = new Intent(activity, PatientProfileActivity.class);
                        intent.putExtra("X_USER_ID", peer.getId());
                        activity.startActivity(intent);
                    }

                    break;
                }

                default: {
                    if (activity != null) {
                        String sessType = request.getSessionType();
                        // Inside ConsultationReportsActivity, any row click opens the consultation
                        // detail for the parent request.
                        if (activity instanceof ConsultationReportsActivity) {
                            final Intent intent = new Intent(activity, ConsultationDetailActivity.class);
                            intent.putExtra("X_REQUEST_ID",
                                    request.getRequest().getId());
                            activity.startActivity(intent);
                        } else {
                            // Provider users with a peer go to the patient's profile, which
                            // receives the appointment ID and session type.
                            if (isProviderUser && peer != null) {
                                final Intent intent = new Intent(activity, PatientProfileActivity.class);
                                intent.putExtra("X_USER_ID", peer.getId());
                                intent.putExtra("X_APPOINTMENT_ID", request.getId());
                                intent.putExtra("X_SESSION_TYPE", request.getSessionType());
                                activity.startActivity(intent);

                            } else {
                                if (peer != null) {
                                    // A clinic appointment with no session type is sent as
                                    // "offline". For example, type "clinic" with an empty session
                                    // type gives "offline".
                                    if (TextUtils.isEmpty(sessType)
                                            && "clinic".equalsIgnoreCase(request.getAppointmentType())) {
                                        sessType = "offline";
                                    }
                                    final Intent intent = new Intent(PackagesAdapter.this.activity
                                            , PatientApptDetailActivity.class);
                                    intent.putExtra("X_REQUEST_ID", parentRequest.getId());
                                    intent.putExtra("X_APPOINTMENT", request);
                                    intent.putExtra("X_SESSION_TYPE", sessType);
                                    PackagesAdapter.this.activity.startActivity(intent);
                                } else {
                                    // With no peer, a dialog shows the support number instead. Its
                                    // text depends on whether a call time was set.
                                    String supportNumber = RingApplication.getApiInformation().site.support_number;
                                    final String message;
                                    if (TextUtils.isEmpty(request.getCallTime())) {
                                        message = PackagesAdapter.this.activity.getString(
                                                R.string.call_back_requested_description, supportNumber);
                                    } else {
                                        final String callDate = DateTimeUtils.formatInstantDate(PackagesAdapter.this.activity,
                                                request.getCallTime());
                                        message = PackagesAdapter.this.activity.getString(
                                                R.string.scheduled_requested_description, callDate, supportNumber);

                                    }

                                    // The message resource holds HTML, so it is converted to
                                    // spanned text and passed on as a plain string.
                                    PackagesAdapter.this.activity.showErrorDialog(null,
                                            HtmlUtils.htmlToSpanned(message).toString(), false);

                                }
                            }
                        }
                    }

                    break;
                }
            }
        }
    };

    @Override
    protected void bindItem(ViewHolder holder, int position) {

        // get this request
        final Request request = requests.get(position);
        final Request parentRequest = request.getRequest();
        final boolean isFinished = "finished".equalsIgnoreCase(request.getState());

        final User peer = request.getUser();
        final Clinic clinic = request.getClinic();

        // Stays false unless a time was parsed for an unfinished request. The description branch
        // for other peers reads it later.
        boolean lapsed = false;
        // bind user info
        if ("clinic".equalsIgnoreCase(request.getAppointmentType())) {
            //patient with clinic
            if (clinic != null) {
                holder.name.setText(clinic.getName());
                if (URLUtil.isNetworkUrl(clinic.getImageUrl())) {
                    imageLoader.displayImage(clinic.getImageUrl(), holder.avatar, imageOptions);
                } else {
                    holder.avatar.setImageResource(R.drawable.white_round_logo);
                }
            }
            holder.type.setVisibility(View.VISIBLE);
        } else {
            //audio call, video call user
            if (peer != null) {
                holder.name.setText(peer.getName());
                holder.avatar.setAvatar(peer);
                // setAvatar runs first, and a network image replaces it only when the URL uses
                // http or https.
                if (URLUtil.isNetworkUrl(peer.getAvatar())) {
                    imageLoader.displayImage(peer.getAvatar(), holder.avatar, imageOptions);
                }
            } else {
                holder.name.setText(R.string.app_name);
                holder.avatar.setImageResource(R.drawable.white_round_logo);
            }
            // For non-clinic rows, the type label shows only for offline sessions.
            final boolean isOfflineType = "offline".equalsIgnoreCase(request.getSessionType());
            holder.type.setVisibility(isOfflineType ? View.VISIBLE : View.GONE);
        }

        // bind call time
        String timeText = request.getCallTime();
        // The first assigned appointment's accepted time takes precedence over the request's own
        // call time.
        final List<Appointment> appts = request.getAssignedAppointments();
        if (appts != null && appts.size() > 0) {
            timeText = appts.get(0).getAcceptedCallTime();
        }

        try {
            if (!TextUtils.isEmpty(timeText)) {
                final Date time = parseFormat.parse(timeText);
                holder.day.setText(activity.getString(R.string.appt_date_format, dateFormat.format(time)
                        , dayFormat.format(time)));
                holder.time.setText(activity.getString(R.string.appt_time_format, timeFormat.format(time)));

                if (!isFinished) {
                    // Compares the reliable current time in milliseconds with the parsed time. For
                    // example, a 10:00 slot checked at 10:05 is lapsed and gets activeBackground.
                    lapsed = reliableTime.getTimeNow() > time.getTime();
                    if (lapsed) {
                        holder.itemLayout.setBackgroundResource(activeBackground);
                    } else {
                        holder.itemLayout.setBackgroundResource(cardBackground);
                    }
                } else {
                    holder.itemLayout.setBackgroundResource(cardBackground);
                }

                setCallViewVisibility(holder, true);
            } else {
                // Without a call time, provider users see the parent's purchase date in the day
                // slot for unfinished requests. Every other case hides the call views.
                if (parentRequest != null) {
                    final String boughtDate = parentRequest.getPurchasedOn();
                    if (!TextUtils.isEmpty(boughtDate) && isProviderUser && !isFinished) {
                        final Date time = parseFormat.parse(boughtDate);
                        holder.day.setText(activity.getString(R.string.appt_date_format, dateFormat.format(time)
                                , dayFormat.format(time)));
                        holder.day.setVisibility(View.VISIBLE);
                    } else {
                        setCallViewVisibility(holder, false);
                    }

                    holder.itemLayout.setBackgroundResource(cardBackground);
                } else {
                    setCallViewVisibility(holder, false);
                    holder.itemLayout.setBackgroundResource(cardBackground);
                }
            }
        } catch (ParseException e) {
            // An unparseable timestamp hides the day and time and falls back to the plain card
            // background.
            setCallViewVisibility(holder, false);
            holder.itemLayout.setBackgroundResource(cardBackground);
            Log.e("PackagesAdapter", "bindCallView error " + e.getMessage());
        }

        // Reset to visible on every bind, because the branches below may hide it on a recycled
        // holder.
        holder.description.setVisibility(View.VISIBLE);
        // The first matching branch wins, in this order: doctor peer, clinic type, practitioner
        // peer, no peer, then any other peer. A doctor on a clinic appointment therefore gets the
        // doctor text.
        if (Provider.isDoctor(peer)) {
            if ("accepted".equalsIgnoreCase(request.getState()) || "confirmed".equalsIgnoreCase(request.getState())) {
                int desId = R.string.has_scheduled_your_consultation;
                // A referral parent request takes precedence over the instant-call text.
                if (parentRequest != null && parentRequest.isReferralRequest()) {
                    desId = R.string.has_scheduled_your_offline_appointment;
                } else if (request.isInstantRequest()) {
                    desId = R.string.has_scheduled_your_instant_call_session;
                }
                holder.description.setText(desId);

            } else if ("finished".equalsIgnoreCase(request.getState())) {
                int desId = R.string.has_completed_your_consultation;
                if (parentRequest != null && parentRequest.isReferralRequest()) {
                    desId = R.string.has_completed_your_offline_appointment;
                } else if (request.isInstantRequest()) {
                    desId = R.string.has_completed_your_instant_call_session;
                }
                holder.description.setText(desId);

            } else {
                holder.description.setVisibility(View.GONE);
            }

        } else if ("clinic".equalsIgnoreCase(request.getAppointmentType())) {
            if ("accepted".equalsIgnoreCase(request.getState()) || "confirmed".equalsIgnoreCase(request.getState())) {
                holder.description.setText(R.string.upcoming_clinic_appointment_description);

            } else if ("finished".equalsIgnoreCase(request.getState())) {
                holder.description.setText(R.string.completed_clinic_appointment_description);
            } else {
                holder.description.setVisibility(View.GONE);
            }

        } else if (Provider.isPractitioner(peer)) {
            if ("accepted".equalsIgnoreCase(request.getState())) {
                holder.description.setText(R.string.has_scheduled_your_session);
            } else if ("finished".equalsIgnoreCase(request.getState())) {
                holder.description.setText(R.string.has_completed_your_session);
            } else {
                holder.description.setVisibility(View.GONE);
            }

        } else if (peer == null) {
            // With no peer, "call_back_requested" shares the scheduled text with "accepted".
            if ("accepted".equalsIgnoreCase(request.getState()) || "call_back_requested".equalsIgnoreCase(request.getState())) {
                holder.description.setText(R.string.has_scheduled_your_consultation);
            } else if ("finished".equalsIgnoreCase(request.getState())) {
                holder.description.setText(R.string.has_completed_your_consultation);
            } else {
                holder.description.setVisibility(View.GONE);
            }
        } else {
            // For the remaining peers, accepted rows switch to the past-tense text once lapsed is
            // true.
            if ("accepted".equalsIgnoreCase(request.getState())) {
                final int desId = lapsed ? R.string.was_scheduled_for_a_session : R.string.is_scheduled_for_a_session;
                holder.description.setText(desId);
            } else if ("finished".equalsIgnoreCase(request.getState())) {
                holder.description.setText(R.string.has_completed_a_session);
            } else {
                holder.description.setVisibility(View.GONE);
            }
        }

        // bind click events
        holder.itemView.setOnClickListener(itemClickListener);
        holder.avatar.setOnClickListener(itemClickListener);
        holder.itemView.setTag(request);
        holder.avatar.setTag(request);
    }

    /**
     * Starts scheduling with request code 92, so any result is delivered to the host activity's
     * result handling.
     */
    private void openSchedule(Request request) {
        final Intent intent = new Intent(activity, ScheduleAppointmentsActivity.class);
        intent.putExtra("X_REQUEST", request);
        activity.startActivityForResult(intent, 92);
    }
}
