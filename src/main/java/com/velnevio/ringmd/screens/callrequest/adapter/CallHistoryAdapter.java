/*
 * Binds each Request to a call-history row that shows the caller, a call or update date and a
 * description chosen by state and request kind, and routes taps to messaging, scheduling or
 * profile screens. bindItem parses the call time with the inherited formats and compares it with
 * reliableTime to get isPast. That flag both highlights overdue unfinished rows and switches
 * accepted descriptions to past tense. The row and avatar are tagged with their Request, so the
 * shared click listener reads its data back from the tapped view's tag.
 */
package com.velnevio.ringmd.screens.callrequest.adapter;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;

import app.util.IntentUtils;

import com.velnevio.ringmd.datamodel.model.Request;
import com.velnevio.ringmd.datamodel.model.datetime.ReliableTime;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.callrequest.schedule.ScheduleAppointmentsActivity;
import com.velnevio.ringmd.screens.doctorprofile.ProviderProfileActivity;
import com.velnevio.ringmd.screens.patientprofile.PatientProfileActivity;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

/**
 * Relies on the base adapter's requests list, activity, formatters, backgrounds, image loader and
 * isProviderUser flag; only row binding and click routing are defined here.
 */
public class CallHistoryAdapter extends BaseAppointmentsAdapter {

    public CallHistoryAdapter(BaseActivity context,
                              List<Request> requests,
                              User user,
                              ReliableTime time) {
        super(context, requests, user, time);
    }

    @Override
    public void bindItem(BaseAppointmentsAdapter.ViewHolder holder, int position) {
        Request request = requests.get(position);
        User user = request.getCaller();
        // Only the exact lowercase "finished" counts here, whereas the description branches below
        // compare states ignoring case.
        boolean isFinished = "finished".equals(request.getState());

        if (user != null) {
            holder.name.setText(user.getName());
            holder.avatar.setAvatar(user);

            // Only http or https avatar URLs are fetched remotely; a null or local value leaves
            // the avatar as setAvatar drew it.
            if (URLUtil.isNetworkUrl(user.getAvatar())) {
                imageLoader.displayImage(user.getAvatar(), holder.avatar, imageOptions);
            }
        }

        // The type badge is set either way, so a recycled row never keeps a badge from its
        // previous request.
        holder.type.setVisibility("offline"
                .equalsIgnoreCase(request.getSessionType()) ? View.VISIBLE : View.GONE);

        // isPast stays false unless a call time parses for an unfinished request, so every other
        // row gets present-tense accepted text.
        boolean isPast = false;
        String callTime = request.getCallTime();

        try {
            if (!TextUtils.isEmpty(callTime)) {
                Date date = parseFormat.parse(callTime);
                holder.time.setText(activity.getString(R.string.appt_time_format,
                        timeFormat.format(date)));
                holder.day.setText(activity.getString(R.string.appt_date_format,
                        dateFormat.format(date),
                        dayFormat.format(date)));
                if (isFinished) {
                    holder.itemLayout.setBackgroundResource(cardBackground);
                } else {
                    // Example: if getTimeNow() is 1,000,000 ms and the call was at 900,000 ms,
                    // isPast is true and the row gets activeBackground.
                    isPast = reliableTime.getTimeNow() > date.getTime();
                    holder.itemLayout.setBackgroundResource(isPast ? activeBackground
                            : cardBackground);
                }
                setCallViewVisibility(holder, true);
            } else {
                String updatedTime = request.getUpdatedTime();
                // Without a call time, only providers see a date, and only for unfinished requests
                // with an update time; everyone else gets the date views hidden.
                if (TextUtils.isEmpty(updatedTime)
                        || !isProviderUser
                        || isFinished) {
                    setCallViewVisibility(holder, false);
                } else {
                    Date date = parseFormat.parse(updatedTime);

                    holder.day.setText(activity.getString(R.string.appt_date_format,
                            dateFormat.format(date),
                            dayFormat.format(date)));
                    // Visibility is set explicitly because setCallViewVisibility is not called on
                    // this path, and a recycled holder may have hidden the day earlier.
                    holder.day.setVisibility(View.VISIBLE);
                    holder.time.setVisibility(View.GONE);
                }
                holder.itemLayout.setBackgroundResource(cardBackground);
            }
        } catch (ParseException e) {
            setCallViewVisibility(holder, false);
            holder.itemLayout.setBackgroundResource(cardBackground);
            Log.e("PackagesAdapter", "bindCallView error " + e.getMessage());
        }

        int stringResId;

        // In each state, referral takes precedence over instant, and consultation is the fallback.
        if ("requested".equalsIgnoreCase(request.getState())) {
            stringResId = request.isReferralRequest() ?
                    R.string.has_requested_an_offline_appt
                    : request.isInstantRequest() ?
                    R.string.has_purchased_an_instant_call_session
                    : R.string.has_purchased_a_consultation;
            holder.description.setText(stringResId);
        } else if ("accepted".equalsIgnoreCase(request.getState())) {
            if (request.isReferralRequest()) {
                stringResId = isPast ? R.string.was_scheduled_for_an_offline_appointment
                        : R.string.is_scheduled_for_an_offline_appointment;
            } else if (request.isInstantRequest()) {
                stringResId = isPast ? R.string.was_scheduled_for_an_instant_call_session
                        : R.string.is_scheduled_for_an_instant_call_session;
            } else {
                stringResId = isPast ? R.string.was_scheduled_for_a_consultation
                        : R.string.is_scheduled_for_a_consultation;
            }

            holder.description.setText(stringResId);
        } else {
            stringResId = request.isReferralRequest() ?
                    R.string.has_completed_an_offline_appointment
                    : request.isInstantRequest() ?
                    R.string.has_completed_an_instant_call_session
                    : R.string.has_completed_a_consultation;
            holder.description.setText(stringResId);
        }

        holder.itemView.setOnClickListener(actionClickListener);
        holder.avatar.setOnClickListener(actionClickListener);

        // The tags must be set on the same views that get the listener, because onClick casts the
        // tag straight to Request.
        holder.itemView.setTag(request);
        holder.avatar.setTag(request);
    }

    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Request request = (Request) v.getTag();
            // Clicks act on the caller, whom the row displays.
            User user = request.getCaller();
            switch (v.getId()) {
                case R.id.action_message:
                    IntentUtils.openConversation(activity, user);
                    break;
                case R.id.action_schedule:
                    openSchedule(request);
                    break;
                // The avatar opens the caller's provider or patient profile, chosen by the
                // caller's role; a null caller makes the tap do nothing.
                case R.id.avatar:
                    if (user == null) {
                        break;
                    }
                    if (Provider.isProvider(user)) {
                        Intent i = new Intent(activity, ProviderProfileActivity.class);
                        i.putExtra("X_USER_ID", user.getId());
                        activity.startActivity(i);
                    } else {
                        Intent i = new Intent(activity, PatientProfileActivity.class);
                        i.putExtra("X_USER_ID", user.getId());
                        activity.startActivity(i);
                    }
                    break;
                // A tap on the row itself opens the caller's patient profile with the request,
                // appointment and session type so that screen can act on this request.
                default:
                    if (user == null) {
                        break;
                    }
                    Intent caller = new Intent(activity, PatientProfileActivity.class);
                    caller.putExtra("X_USER_ID", user.getId());
                    caller.putExtra("X_REQUEST_ID", request.getId());
                    caller.putExtra("X_APPOINTMENT_ID", request.getAppointmentId());
                    caller.putExtra("X_SESSION_TYPE", request.getSessionType());
                    activity.startActivity(caller);
            }
        }
    };

    /**
     * The request travels as an intent extra, so Request must be Parcelable or Serializable; the
     * result comes back to the activity under request code 92.
     */
    private void openSchedule(Request request) {
        Intent i = new Intent(activity, ScheduleAppointmentsActivity.class);
        i.putExtra("X_REQUEST", request);
        activity.startActivityForResult(i, 92);
    }
}
