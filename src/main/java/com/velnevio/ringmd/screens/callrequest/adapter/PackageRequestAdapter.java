/*
 * Standalone RecyclerView adapter for package purchases. Each row shows the buying user, the
 * package name, the purchase date and how many sessions are still unscheduled. The constructor
 * captures the viewer's role, the inflater, the image loader and the date formats. setRequests
 * swaps the list and redraws all rows. onBindViewHolder fills the ViewHolder's cached views and
 * tags the row and avatar with their PackageRequest, which the shared click listener reads back to
 * open a conversation, scheduling or a profile.
 */
package com.velnevio.ringmd.screens.callrequest.adapter;

import androidx.core.view.ViewCompat;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import androidx.recyclerview.widget.RecyclerView;

import app.util.DateTimeUtils;
import app.util.IntentUtils;
import app.util.ViewUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.velnevio.ringmd.customview.AvatarView;
import com.velnevio.ringmd.customview.RingTextView;
import com.velnevio.ringmd.datamodel.model.PackageRequest;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.callrequest.schedule.ScheduleAppointmentsActivity;
import com.velnevio.ringmd.screens.doctorprofile.ProviderProfileActivity;
import com.velnevio.ringmd.screens.patientprofile.PatientProfileActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PackageRequestAdapter extends RecyclerView.Adapter<PackageRequestAdapter.ViewHolder> {

    private final BaseActivity context;
    private final LayoutInflater inflater;
    /**
     * The viewer's role, fixed at construction, decides which profile type an avatar tap opens.
     */
    private final boolean isProvider;
    private List<PackageRequest> requests;
    /**
     * Parses ISO purchase timestamps; the other two formats only render. SimpleDateFormat is not
     * thread-safe, so these shared instances suit binding on the UI thread only.
     */
    private final SimpleDateFormat purchaseDateParser;
    private final SimpleDateFormat dateFormat;
    private final SimpleDateFormat dayFormat;
    private final ImageLoader imageLoader;
    private final DisplayImageOptions imageOptions;

    public PackageRequestAdapter(BaseActivity context, List<PackageRequest> requests, User user) {
        this.isProvider = Provider.isProvider(user);
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.imageLoader = ImageLoader.getInstance();
        this.imageOptions = ViewUtils.getFadeDisplayOptions();
        this.requests = requests;
        purchaseDateParser = DateTimeUtils.getIsoDateTimeFormat();
        dateFormat = DateTimeUtils.getDayMonthYearFormat();
        dayFormat = DateTimeUtils.getWeekdayFormat();

    }

    @Override
    public long getItemId(int position) {
        // RecyclerView uses this id only when stable ids are enabled; otherwise it is ignored.
        return requests.get(position).getId();
    }

    @Override
    public int getItemCount() {
        return requests.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View listItem = inflater.inflate(R.layout.appointment_item_layout, parent, false);
        return new ViewHolder(listItem);
    }

    public void setRequests(List<PackageRequest> items) {
        // The list reference is stored without copying, and notifyDataSetChanged rebinds every
        // visible row; an empty list yields zero rows.
        requests = items;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PackageRequest packageRequest = requests.get(position);
        // Each PackageRequest must carry a user, because name, avatar and click handling read it
        // without a null check.
        User user = packageRequest.getUser();

        holder.nameView.setText(user.getName());
        holder.avatarView.setAvatar(user);

        if (URLUtil.isNetworkUrl(user.getAvatar()))
            imageLoader.displayImage(user.getAvatar(),
                    holder.avatarView,
                    imageOptions);

        holder.descriptionView.setText(
                context.getString(R.string.has_purchased_a_package,
                        packageRequest.getPackageName()));

        String purchasedOn = packageRequest.getPurchasedOn();
        try {
            if (!TextUtils.isEmpty(purchasedOn)) {
                Date date = purchaseDateParser.parse(purchasedOn);
                holder.dayView.setText(context.getString(R.string.appt_date_format,
                        dayFormat.format(date),
                        dateFormat.format(date)));
                // A purchase shows only its day, so the time view is hidden even on success.
                holder.dayView.setVisibility(View.VISIBLE);
                holder.timeView.setVisibility(View.GONE);
            } else {
                // Hides the time and leaves the day INVISIBLE, so the row keeps its height when
                // the date is missing or unparsable.
                setDateVisibility(holder, false);
            }
        } catch (ParseException e) {
            setDateVisibility(holder, false);
            Log.e("PackagesAdapter", "bindCallView error " + e.getMessage());
        }

        // Example: 5 sessions with 3 scheduled gives 2, which picks the plural form and also fills
        // the number in the text.
        int unscheduledSessions = packageRequest.getNumberOfSessions()
                - packageRequest.getNumberOfScheduledSessions();
        holder.typeView.setText(context.getResources().getQuantityString(
                R.plurals.unscheduled_sessions_format,
                unscheduledSessions,
                unscheduledSessions));
        // Set visible on every bind because this shared appointment layout may hide the type view
        // by default.
        holder.typeView.setVisibility(View.VISIBLE);

        holder.itemView.setOnClickListener(actionClickListener);
        holder.avatarView.setOnClickListener(actionClickListener);

        holder.itemView.setTag(packageRequest);
        holder.avatarView.setTag(packageRequest);
    }

    /**
     * The two views hide differently: time is GONE, while day is INVISIBLE and keeps its space.
     */
    private void setDateVisibility(ViewHolder holder, boolean isVisible) {
        holder.timeView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        holder.dayView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PackageRequest request = (PackageRequest) v.getTag();
            User user = request.getUser();
            Intent i;

            switch (v.getId()) {
                case R.id.action_message:
                    IntentUtils.openConversation(context, user);
                    break;
                case R.id.action_schedule:
                    openSchedule(request);
                    break;
                case R.id.avatar:
                    // The profile type follows the viewer's role, not the tapped user's: providers
                    // open a patient profile and patients open a provider profile.
                    if (isProvider) {
                        i = new Intent(context, PatientProfileActivity.class);
                        i.putExtra("X_USER_ID", request.getUser().getId());
                    } else {
                        i = new Intent(context, ProviderProfileActivity.class);
                        i.putExtra("X_USER_ID", request.getUser().getId());
                    }
                    context.startActivity(i);
                    break;
                default:
                    // A tap on the row itself always opens the patient profile, adding the package
                    // request id so that screen knows which purchase led there.
                    i = new Intent(context, PatientProfileActivity.class);
                    i.putExtra("X_USER_ID", request.getUser().getId());
                    i.putExtra("X_REQUEST_ID", request.getId());
                    context.startActivity(i);
            }
        }
    };

    private void openSchedule(PackageRequest request) {
        Intent i = new Intent(context, ScheduleAppointmentsActivity.class);
        // The PackageRequest must be Parcelable or Serializable for this extra; the result returns
        // to the activity under request code 92.
        i.putExtra("X_REQUEST", request);
        context.startActivityForResult(i, 92);
    }

    /**
     * Caches view lookups once per inflated row, so binds avoid repeated findViewById calls.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final AvatarView avatarView;
        final RingTextView nameView;
        final RingTextView descriptionView;
        final RingTextView dayView;
        final RingTextView timeView;
        final RingTextView typeView;

        ViewHolder(View listItem) {
            super(listItem);

            // Zero elevation removes the row's shadow whatever the layout declares.
            ViewCompat.setElevation(itemView, 0f);

            listItem.findViewById(R.id.list_item);
            // The casts need these ids to be those view types in appointment_item_layout; a
            // different type throws ClassCastException at inflation.
            avatarView = (AvatarView) listItem.findViewById(R.id.avatar);
            nameView = (RingTextView) listItem.findViewById(R.id.name);
            descriptionView = (RingTextView) listItem.findViewById(R.id.description);
            dayView = (RingTextView) listItem.findViewById(R.id.day);
            timeView = (RingTextView) listItem.findViewById(R.id.time);
            RingTextView topicView = (RingTextView) listItem.findViewById(R.id.topic);
            typeView = (RingTextView) listItem.findViewById(R.id.type);
        }
    }
}
