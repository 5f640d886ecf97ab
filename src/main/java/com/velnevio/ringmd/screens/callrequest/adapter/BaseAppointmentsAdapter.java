/*
 * Base RecyclerView adapter for appointment rows. It holds the request list, the date formats, the
 * image loader and the two row backgrounds. onCreateViewHolder inflates appointment_item_layout
 * into a ViewHolder that caches the row's subviews, and onBindViewHolder hands each position to
 * the subclass's bindItem.
 */
package com.velnevio.ringmd.screens.callrequest.adapter;

import androidx.core.view.ViewCompat;

import androidx.recyclerview.widget.RecyclerView;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.util.DateTimeUtils;
import app.util.ResourceHelper;
import app.util.ViewUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.velnevio.ringmd.customview.AvatarView;
import com.velnevio.ringmd.customview.RingTextView;
import com.velnevio.ringmd.datamodel.model.Request;
import com.velnevio.ringmd.datamodel.model.datetime.ReliableTime;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.List;

public abstract class BaseAppointmentsAdapter extends RecyclerView.Adapter<BaseAppointmentsAdapter.ViewHolder> {

    /**
     * Computed once from the user given to the constructor. Subclasses branch on it.
     */
    protected final boolean isProviderUser;
    protected final DisplayImageOptions imageOptions;
    protected final LayoutInflater inflater;
    protected final BaseActivity activity;
    final ImageLoader imageLoader;
    /**
     * Stored as given, so changes the owner makes to this list reach the adapter only after a
     * notify call.
     */
    protected List<Request> requests;
    /**
     * parseFormat reads ISO timestamps, and the other three formats render the weekday,
     * day-month-year and time parts of a row.
     */
    final SimpleDateFormat parseFormat;
    final SimpleDateFormat dayFormat;
    final SimpleDateFormat dateFormat;
    final SimpleDateFormat timeFormat;
    ReliableTime reliableTime;
    /**
     * Drawable resource IDs, applied with setBackgroundResource. activeBackground marks rows whose
     * time has passed, and cardBackground is the default.
     */
    final int activeBackground;
    final int cardBackground;

    BaseAppointmentsAdapter(BaseActivity activity, List<Request> requests, User user, ReliableTime reliableTime) {
        this.isProviderUser = Provider.isProvider(user);
        this.activity = activity;

        inflater = LayoutInflater.from(activity);
        imageLoader = ImageLoader.getInstance();
        imageOptions = ViewUtils.getFadeDisplayOptions();

        this.requests = requests;
        parseFormat = DateTimeUtils.getIsoDateTimeFormat();
        dayFormat = DateTimeUtils.getDayMonthYearFormat();
        dateFormat = DateTimeUtils.getWeekdayFormat();
        timeFormat = DateTimeUtils.getTimeFormat();

        this.reliableTime = reliableTime;
        ResourceHelper.getCleanString(this.activity.getResources(), R.string.package_title);
        activeBackground = R.drawable.bgr_appointment_lapsed;
        cardBackground = R.drawable.bgr_card_item;
    }

    /**
     * Swaps the list and redraws every row.
     */
    public void setRequests(List<Request> requests) {
        this.requests = requests;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        bindItem(viewHolder, i);
    }

    @Override
    public int getItemCount() {
        return requests.size();
    }

    /**
     * The request ID becomes the item ID. RecyclerView uses it only when stable IDs are enabled.
     */
    @Override
    public long getItemId(int i) {
        return requests.get(i).getId();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        final View convertView = inflater.inflate(R.layout.appointment_item_layout, viewGroup, false);
        return new ViewHolder(convertView);
    }

    /**
     * When hidden, time becomes GONE while day becomes INVISIBLE, so the day slot keeps its space
     * in the layout.
     */
    void setCallViewVisibility(ViewHolder holder, boolean show) {
        holder.time.setVisibility(show ? View.VISIBLE : View.GONE);
        holder.day.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    protected abstract void bindItem(ViewHolder viewHolder, int i);

    public static class ViewHolder extends RecyclerView.ViewHolder {

        final View itemLayout;
        public final AvatarView avatar;
        final RingTextView name, description, day, time, topic, type, actionView;

        ViewHolder(View view) {
            super(view);
            // Elevation is set to 0 so rows draw flat.
            ViewCompat.setElevation(itemView, 0);

            itemLayout = view.findViewById(R.id.list_item);
            this.avatar = (AvatarView) view.findViewById(R.id.avatar);
            this.name = (RingTextView) view.findViewById(R.id.name);
            this.description = (RingTextView) view.findViewById(R.id.description);
            this.day = (RingTextView) view.findViewById(R.id.day);
            this.time = (RingTextView) view.findViewById(R.id.time);
            this.topic = (RingTextView) view.findViewById(R.id.topic);
            this.type = (RingTextView) view.findViewById(R.id.type);
            this.actionView = (RingTextView) view.findViewById(R.id.action_view_mc);
        }
    }
}
