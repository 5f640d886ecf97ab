/*
 * Shows appointment requests as package_appointment_item rows with a status title, date, weekday,
 * time, session progress, duration, session type and, for offline sessions, a tappable location.
 * Date formats, colours and string ids are looked up once in the constructor and reused on every
 * bind. onBindViewHolder sets each view's text, colour and visibility from its Request. For
 * offline sessions, practiceAddressClickListener reads the PracticeAddress stored in the location
 * view's tag and opens PracticeAddressFragment through the host activity. setRequests replaces the
 * list and redraws all rows.
 */
package com.velnevio.ringmd.screens.callrequest.adapter;

import androidx.core.view.ViewCompat;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.api.SettingsRequests;
import app.util.DateTimeUtils;
import app.util.ResourceHelper;

import com.velnevio.ringmd.customview.RingTextView;
import com.velnevio.ringmd.datamodel.model.Request;
import com.velnevio.ringmd.datamodel.model.doctor.PracticeAddress;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.doctorprofile.PracticeAddressFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class RequestAdapter extends RecyclerView.Adapter<RequestAdapter.RequestViewHolder> {
    /**
     * parseFormat reads the callTime string; dateFormat, timeFormat and dayFormat turn the parsed
     * Date into the three displayed parts.
     */
    private final SimpleDateFormat parseFormat;
    private final SimpleDateFormat dateFormat;
    private final SimpleDateFormat timeFormat;
    private final SimpleDateFormat dayFormat;
    private final LayoutInflater inflater;
    private final int primaryColor;
    private final int darkGrayColor;
    private final int grayColor;
    private final int clickableColor;
    /**
     * These are string resource ids, passed straight to setText, for the row's status title.
     */
    private int completedStringId;
    private int nextStringId;
    private int upcomingStringId;
    private List<Request> requests;
    private Resources resources;
    private BaseActivity activity;

    public RequestAdapter(BaseActivity activity, List<Request> requests) {
        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.requests = requests;
        parseFormat = DateTimeUtils.getIsoDateTimeFormat();
        dateFormat = DateTimeUtils.getDayMonthYearFormat();
        dayFormat = DateTimeUtils.getWeekdayFormat();
        timeFormat = DateTimeUtils.getTimeFormat();
        resources = activity.getResources();
        primaryColor = ResourceHelper.getColorCompat(resources, R.color.primary);
        darkGrayColor = ResourceHelper.getColorCompat(resources, R.color.text_dark_gray);
        grayColor = ResourceHelper.getColorCompat(resources, R.color.text_gray);
        clickableColor = ResourceHelper.getColorCompat(resources, R.color.text_span_clickable);
        completedStringId = R.string.completed_appointment;
        nextStringId = R.string.next_appointment;
        upcomingStringId = R.string.upcoming_appointment;
    }

    @Override
    public int getItemCount() {
        return requests.size();
    }

    @Override
    public long getItemId(int position) {
        return requests.get(position).getId();
    }

    public void setRequests(List<Request> requests) {
        this.requests = requests;
        notifyDataSetChanged();
    }

    @Override
    public RequestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.package_appointment_item, parent, false);
        return new RequestViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RequestViewHolder holder, int position) {
        Request request = requests.get(position);
        String callTime = request.getCallTime();
        // The state is compared ignoring case. A finished row gets the completed title in dark
        // gray and gray values, so it looks inactive.
        if ("finished".equalsIgnoreCase(request.getState())) {
            holder.detailTitleView.setText(completedStringId);
            holder.detailTitleView.setTextColor(darkGrayColor);

            // Set color for text in finished session
            holder.dayValueView.setTextColor(grayColor);
            holder.dateValueView.setTextColor(grayColor);
            holder.timeValueView.setTextColor(grayColor);
            holder.locationValueView.setTextColor(grayColor);
            holder.sessionValueView.setTextColor(grayColor);
            holder.durationValueView.setTextColor(grayColor);
            holder.typeValueView.setTextColor(grayColor);
        } else {
            // For any row that is not finished, the title depends only on position. Index 0 gets
            // the upcoming string in the primary colour, and every later index gets the next
            // string, even when the rows before it are finished.
            if (position == 0) {
                holder.detailTitleView.setText(upcomingStringId);
                holder.detailTitleView.setTextColor(primaryColor);
            } else {
                holder.detailTitleView.setText(nextStringId);
                holder.detailTitleView.setTextColor(darkGrayColor);
            }

            // Set clickable color to other texts
            holder.dayValueView.setTextColor(this.clickableColor);
            holder.dateValueView.setTextColor(this.clickableColor);
            holder.timeValueView.setTextColor(this.clickableColor);
            holder.locationValueView.setTextColor(this.clickableColor);
            holder.sessionValueView.setTextColor(this.clickableColor);
            holder.durationValueView.setTextColor(this.clickableColor);
            holder.typeValueView.setTextColor(this.clickableColor);
        }

        // A null or empty progress hides both the label and the value. Both branches set
        // visibility because a recycled row keeps whatever the previous bind left.
        if (TextUtils.isEmpty(request.getSessionProgress())) {
            holder.sessionValueView.setVisibility(View.GONE);
            holder.sessionView.setVisibility(View.GONE);
        } else {
            holder.sessionValueView.setVisibility(View.VISIBLE);
            holder.sessionView.setVisibility(View.VISIBLE);
            holder.sessionValueView.setText(request.getSessionProgress());
        }

        // If getDuration is positive it is used. Otherwise the linked request's per-session
        // duration is used whenever a linked request exists, even if that value is zero. Only when
        // there is no linked request does getDurationInMinutes apply.
        int duration;
        if (request.getDuration() > 0) {
            // Float division with rounding up avoids integer truncation: 90 gives 1.5, shown as 2,
            // and 120 gives exactly 2.
            duration = (int) Math.ceil(request.getDuration() / 60F);
        } else {
            if (request.getRequest() != null) {
                duration = request.getRequest().getDurationPerSession();
            } else {
                duration = request.getDurationInMinutes();
            }
        }
        if (duration > 0) {
            // getQuantityText picks the plural form for the count, and String.format then puts the
            // number into it. A result of zero or less hides both duration views.
            holder.durationValueView.setText(String.format(resources.getQuantityText(R.plurals.minutes, duration).toString(), duration));
            holder.durationValueView.setVisibility(View.VISIBLE);
            holder.durationView.setVisibility(View.VISIBLE);
        } else {
            holder.durationValueView.setVisibility(View.GONE);
            holder.durationView.setVisibility(View.GONE);
        }

        // Only the type "offline", in any case, counts as offline; every other value, including
        // null, shows as online with no location row.
        if ("offline".equalsIgnoreCase(request.getSessionType())) {
            holder.typeValueView.setText(R.string.offline);
            if (request.getAddress() != null) {
                holder.locationContainerView.setVisibility(View.VISIBLE);
                holder.locationValueView.setText(request.getAddress().getName());
                // The address is stored in the tag so that the one shared listener can tell which
                // location was tapped.
                holder.locationValueView.setTag(request.getAddress());
                holder.locationValueView.setOnClickListener(practiceAddressClickListener);
            } else {
                holder.locationContainerView.setVisibility(View.GONE);
                // Removing the listener stops a recycled row with no address from opening the
                // address it showed before.
                holder.locationValueView.setOnClickListener(null);
            }
        } else {
            holder.typeValueView.setText(R.string.online);

            holder.locationContainerView.setVisibility(View.GONE);
        }

        // A date is shown only when callTime is non-empty and parses; otherwise the three date
        // views are hidden.
        try {
            if (!TextUtils.isEmpty(callTime)) {
                Date date = parseFormat.parse(callTime);
                holder.timeValueView.setText(timeFormat.format(date));
                holder.dateValueView.setText(dateFormat.format(date));
                // The weekday is followed by a comma and a space so that it reads before the date.
                holder.dayValueView.setText(TextUtils.concat(dayFormat.format(date), ", "));
                setDateVisibility(holder, true);
                // Get current time
                SettingsRequests.getReliableTime().getTimeNow();
                if (!"finished".equalsIgnoreCase(request.getState())) {
                    holder.timeValueView.setTextColor(this.clickableColor);
                }
            } else {
                setDateVisibility(holder, false);
            }
        } catch (ParseException e) {
            // A parse failure is logged and the date views are hidden, so the rest of the row
            // still shows.
            setDateVisibility(holder, false);
            Log.e("PackagesAdapter", "bindCallView error " + e.getMessage());
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the hidden date fields' space, so the row layout does not
     * shift.
     */
    private void setDateVisibility(RequestViewHolder holder, boolean visible) {
        holder.timeValueView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        holder.dateValueView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        holder.dayValueView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private View.OnClickListener practiceAddressClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is null if this view was never bound with an address, in which case the tap
            // does nothing.
            PracticeAddress address = (PracticeAddress) v.getTag();
            if (address != null) {
                PracticeAddressFragment fragment = PracticeAddressFragment.newInstance(address, false);
                // The tag string names this fragment in the activity's support fragment manager.
                fragment.showAllowingStateLoss(activity.getSupportFragmentManager(), "show_practice_address");
            }
        }
    };

    static class RequestViewHolder extends RecyclerView.ViewHolder {
        private RingTextView dateValueView;
        private RingTextView dayValueView;
        private RingTextView timeValueView;
        private RingTextView sessionValueView;
        private RingTextView sessionView;
        private RingTextView typeValueView;
        private RingTextView durationValueView;
        private RingTextView durationView;
        private RingTextView detailTitleView;
        private RingTextView locationValueView;
        private View locationContainerView;

        RequestViewHolder(View itemView) {
            super(itemView);
            // Elevation is set to zero so the row draws flat whatever the layout says.
            ViewCompat.setElevation(itemView, 0.0F);

            dateValueView = (RingTextView) itemView.findViewById(R.id.date_value);
            dayValueView = (RingTextView) itemView.findViewById(R.id.day_value);
            timeValueView = (RingTextView) itemView.findViewById(R.id.time_value);
            sessionValueView = (RingTextView) itemView.findViewById(R.id.session_value);
            sessionView = (RingTextView) itemView.findViewById(R.id.session);
            typeValueView = (RingTextView) itemView.findViewById(R.id.type_value);
            durationValueView = (RingTextView) itemView.findViewById(R.id.duration_value);
            durationView = (RingTextView) itemView.findViewById(R.id.duration);
            detailTitleView = (RingTextView) itemView.findViewById(R.id.detail_title);
            locationValueView = (RingTextView) itemView.findViewById(R.id.location_value);
            locationContainerView = itemView.findViewById(R.id.location_container);
        }
    }
}
