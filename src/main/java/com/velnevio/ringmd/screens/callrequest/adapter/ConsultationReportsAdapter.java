/*
 * Lists consultation reports. Each row shows the other party, the report's latest time and, for
 * patients with instant requests, a medical-certificate action. isProviderUser picks the party
 * shown: the caller for providers, the receiver for patients, and the click listener makes the
 * same choice. The constructor resolves colours and border drawables once, so bindItem only swaps
 * them on the action view. Tapping the certificate action opens the certificate URL or an
 * explanatory dialog, and tapping the row opens the consultation detail.
 */
package com.velnevio.ringmd.screens.callrequest.adapter;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import app.api.ApiEndpoints;
import app.util.IntentUtils;
import app.util.ResourceHelper;

import com.velnevio.ringmd.datamodel.model.Request;
import com.velnevio.ringmd.datamodel.model.datetime.ReliableTime;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.callrequest.ConsultationDetailActivity;
import com.velnevio.ringmd.screens.callrequest.schedule.ScheduleAppointmentsActivity;
import com.velnevio.ringmd.screens.doctorprofile.ProviderProfileActivity;
import com.velnevio.ringmd.screens.patientprofile.PatientProfileActivity;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

public class ConsultationReportsAdapter extends BaseAppointmentsAdapter {
    /**
     * Resolved once in the constructor and reused by every bind, so binding does no resource
     * lookups.
     */
    private int grayTextColor;
    private int yellowTextColor;
    private Drawable grayBorderDrawable;
    private Drawable yellowBorderDrawable;

    public ConsultationReportsAdapter(BaseActivity context,
                              List<Request> requests,
                              User user,
                              ReliableTime time) {
        super(context, requests, user, time);

        Resources res = context.getResources();
        // The compat helpers hide API-level differences in reading colours and drawables from
        // Resources.
        grayTextColor = ResourceHelper.getColorCompat(res,
                R.color.text_gray_details);
        yellowTextColor = ResourceHelper.getColorCompat(res,
                R.color.yellow);
        grayBorderDrawable = ResourceHelper.getDrawableCompat(res,
                R.drawable.gray_border_bgr);
        yellowBorderDrawable = ResourceHelper.getDrawableCompat(res,
                R.drawable.yellow_border_bgr);
    }

    @Override
    public void bindItem(BaseAppointmentsAdapter.ViewHolder holder, int position) {
        Request request = requests.get(position);
        User nameUser = isProviderUser ? request.getCaller() : request.getReceiver();

        if (nameUser != null) {
            holder.name.setText(nameUser.getName());
            holder.avatar.setAvatar(nameUser);

            if (URLUtil.isNetworkUrl(nameUser.getAvatar()))
                imageLoader.displayImage(nameUser.getAvatar(),
                        holder.avatar,
                        imageOptions);
        }

        // The topic wording follows the viewer's role, matching the party chosen for the name.
        holder.topic.setText(isProviderUser ?
                R.string.has_been_provided_a_consultation_report :
                R.string.has_prepared_a_consultation_report);

        String latestTime = request.getLatestTime();

        try {
            // A latest time shows both day and time; an empty or unparsable value hides both
            // through setCallViewVisibility.
            if (!TextUtils.isEmpty(latestTime)) {
                Date date = parseFormat.parse(latestTime);
                holder.day.setText(activity.getString(R.string.appt_date_format,
                        dateFormat.format(date),
                        dayFormat.format(date)));
                holder.time.setText(activity.getString(R.string.appt_time_format,
                        timeFormat.format(date)));
                setCallViewVisibility(holder, true);
            } else {
                setCallViewVisibility(holder, false);
            }
        } catch (ParseException e) {
            setCallViewVisibility(holder, false);
            Log.e("PackagesAdapter", "bindCallView error " + e.getMessage());
        }

        // The medical certificate action is only shown to patients for instant requests
        if (isProviderUser || !request.isInstantRequest()) {
            holder.actionView.setVisibility(View.GONE);
        } else {
            holder.actionView.setVisibility(View.VISIBLE);
            holder.actionView.setOnClickListener(actionClickListener);
            holder.actionView.setTag(request);

            // Both branches set text, colour and background, so a recycled action view never mixes
            // the two looks. The unavailable state stays clickable and leads to the explanatory
            // dialog.
            if (request.getMedicalCertificate() != null) {
                holder.actionView.setText(R.string.view_medical_certificate);
                holder.actionView.setTextColor(yellowTextColor);
                holder.actionView.setBackground(yellowBorderDrawable);
            } else {
                holder.actionView.setText(R.string.medical_certificate_na);
                holder.actionView.setTextColor(grayTextColor);
                holder.actionView.setBackground(grayBorderDrawable);
            }
        }

        holder.itemView.setOnClickListener(actionClickListener);
        holder.avatar.setOnClickListener(actionClickListener);

        holder.itemView.setTag(request);
        holder.avatar.setTag(request);
    }

    /**
     * Inflates the report-specific row layout into the base ViewHolder, so this layout supplies
     * the topic and action views that bindItem uses; attachToRoot is false because RecyclerView
     * attaches rows itself.
     */
    @Override
    public BaseAppointmentsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View listItem = inflater.inflate(R.layout.consultation_reports_item_layout,
                parent,
                false);
        return new BaseAppointmentsAdapter.ViewHolder(listItem);
    }

    private View.OnClickListener actionClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Request request = (Request) v.getTag();
            // Profile and conversation actions use the same party that bindItem shows in the row:
            // the caller for providers, the receiver for patients.
            User user = isProviderUser ? request.getCaller() : request.getReceiver();

            switch (v.getId()) {
                case R.id.action_schedule:
                    // i is declared in this case, but a switch body is one scope, so the later
                    // cases reuse it by plain assignment.
                    Intent i = new Intent(activity, ScheduleAppointmentsActivity.class);
                    i.putExtra("X_REQUEST", request);
                    // Unlike the call-history list, scheduling here starts without waiting for a
                    // result.
                    activity.startActivity(i);
                    break;
                case R.id.avatar:
                    // user can be null when the request lacks that party, and the profile branches
                    // read its id directly.
                    if (Provider.isProvider(user)) {
                        i = new Intent(activity, ProviderProfileActivity.class);
                        i.putExtra("X_USER_ID", user.getId());
                        activity.startActivity(i);
                    } else {
                        i = new Intent(activity, PatientProfileActivity.class);
                        i.putExtra("X_USER_ID", user.getId());
                        activity.startActivity(i);
                    }
                    break;
                case R.id.action_message:
                    IntentUtils.openConversation(activity, user);
                    break;
                case R.id.action_view_mc:
                    if (request.getMedicalCertificate() != null) {
                        // The certificate URL is built from getRequestId(), not from the getId()
                        // used for the detail screen.
                        IntentUtils.openUrl(activity,
                                ApiEndpoints.medicalCertificateUrl(request.getRequestId()));
                    } else {
                        // With no certificate, the tap explains why instead of opening a URL; the
                        // null title and false flag are passed through to showErrorDialog as
                        // given.
                        activity.showErrorDialog(null, ResourceHelper.getCleanString(
                                activity.getResources(), R.string.medical_certificate_na_description),
                                false);
                    }
                    break;
                default:
                    // Any other tagged view, including the row itself, opens the consultation
                    // detail for the request's getId().
                    i = new Intent(activity, ConsultationDetailActivity.class);
                    i.putExtra("X_REQUEST_ID", request.getId());
                    activity.startActivity(i);
            }
        }
    };
}
