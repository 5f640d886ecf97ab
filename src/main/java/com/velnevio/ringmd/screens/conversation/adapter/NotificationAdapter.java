/*
 * Shows a list of RingNotification items in a RecyclerView, each drawn as a message row with the
 * app name and logo, the HTML content, and a date header and time label that are hidden when they
 * repeat the row above. The constructor stores the list and loads colors, labels, formats and the
 * today and yesterday reference dates once. onBindViewHolder passes each row to bindNotification,
 * which compares it with the previous item in the same list. One click listener serves every row
 * and its avatar: it reads the notification back from the view tag, marks it read locally and on
 * the server, and opens a screen chosen by the notification type.
 */
package com.velnevio.ringmd.screens.conversation.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.api.NotificationService;
import app.api.RequestCallback;
import app.api.RequestFacade;
import app.util.DateTimeUtils;
import app.util.HtmlUtils;
import app.util.ResourceHelper;

import com.velnevio.ringmd.customview.AvatarView;
import com.velnevio.ringmd.customview.RingTextView;
import com.velnevio.ringmd.datamodel.model.RingNotification;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.account.ProfileActivity;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.callrequest.ConsultationDetailActivity;
import com.velnevio.ringmd.screens.callrequest.PatientApptDetailActivity;
import com.velnevio.ringmd.screens.conversation.ConversationDetailActivity;
import com.velnevio.ringmd.screens.conversation.VideoCallActivity;
import com.velnevio.ringmd.screens.doctorprofile.ProviderProfileActivity;
import com.velnevio.ringmd.screens.patientprofile.PatientProfileActivity;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {

    private final BaseActivity activity;
    private final LayoutInflater inflater;
    /**
     * Reached only through views tagged in bindNotification, and a view with no tag does nothing.
     * The read flag is flipped locally and every row redrawn before the server update is sent, so
     * the row changes color at once; both request callbacks are empty, so the local state stays
     * read whatever the server answers.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            RingNotification notification = (RingNotification) view.getTag();
            if (notification == null) {
                return;
            }

            if (notification.isUnread()) {
                notification.markRead();
                notifyDataSetChanged();

                NotificationService.updateNotification(notification.getId(), new RequestCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean response, boolean isRequestFinish) {
                    }

                    @Override
                    public void onFailure(String error) {
                    }
                });
            }

            // Stays null for any type not matched below, in which case the click only marks the
            // notification read.
            Intent nextActivity = null;

            // Type strings are matched exactly and case-sensitively by the String switch, and a
            // null type throws a NullPointerException here.
            switch (notification.getType()) {
                case "message":
                    nextActivity = new Intent(activity, ConversationDetailActivity.class);
                    nextActivity.putExtra("X_CONVERSATION_ID", notification.getObjectId());
                    break;
                case "request":
                    // A positive Mc, prescription or referral id sends the request to
                    // ConsultationDetailActivity; otherwise the target depends on whether the user
                    // given to the constructor is a provider.
                    if(notification.getMcId() > 0 || notification.getPrescriptionId() > 0 || notification.getReferralId() > 0){
                        nextActivity = new Intent(activity, ConsultationDetailActivity.class);
                        nextActivity.putExtra("X_REQUEST_ID", notification.getObjectId());
                    }else {
                        // Providers open the patient's profile keyed by the appointment id when it
                        // is positive and by the object id as request id otherwise; CLEAR_TOP
                        // closes any activities above an existing instance of that screen so it is
                        // reused.
                        if (Provider.isProvider(user)) {
                            nextActivity = new Intent(activity, PatientProfileActivity.class);

                            if(notification.getAppointmentId() > 0) {
                                nextActivity.putExtra("X_APPOINTMENT_ID", notification.getAppointmentId());
                            }else{
                                nextActivity.putExtra("X_REQUEST_ID", notification.getObjectId());
                            }

                            nextActivity.putExtra("X_SESSION_TYPE", notification.getSubType());
                            nextActivity.putExtra("X_USER_ID", notification.getUser().getId());
                            nextActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        } else {
                            // Non-providers with an appointment id get the appointment detail with
                            // the whole user object; without one they get the provider's profile,
                            // with the user serialized to JSON through the shared Gson instance.
                            if (notification.getAppointmentId() > 0) {
                                nextActivity = new Intent(activity, PatientApptDetailActivity.class);
                                nextActivity.putExtra("X_APPOINTMENT_ID", notification.getAppointmentId());
                                nextActivity.putExtra("X_USER", notification.getUser());
                                nextActivity.putExtra("X_SESSION_TYPE", notification.getSubType());
                                nextActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            } else {
                                nextActivity = new Intent(activity, ProviderProfileActivity.class);
                                nextActivity.putExtra("X_PROVIDER", RequestFacade.getGson().toJson(notification.getUser()));
                                nextActivity.putExtra("X_USER_ID", notification.getUser().getId());
                                // This break leaves the switch directly; the break after the outer
                                // if covers the other request branches.
                                break;
                            }
                        }
                    }
                    break;
                case "video_call":
                    // The object id is sent as the video call id and, when the appointment id is
                    // not positive, also as the request id. X_TIME carries the moment of the click
                    // in the ISO format from DateTimeUtils.
                    nextActivity = new Intent(activity, VideoCallActivity.class);

                    nextActivity.putExtra("X_VIDEO_CALL_ID", notification.getObjectId());
                    if(notification.getAppointmentId() > 0) {
                        nextActivity.putExtra("X_APPOINTMENT_ID", notification.getAppointmentId());
                    }else {
                        nextActivity.putExtra("X_REQUEST_ID", notification.getObjectId());
                    }

                    nextActivity.putExtra("X_USER", notification.getUser());
                    nextActivity.putExtra("X_TIME", DateTimeUtils.getIsoDateTimeFormat().format(new Date()));
                    break;
                // Both balance credit types open the profile screen with no extras.
                case "OrderBalanceCredit":
                case "LineItemBalanceCredit":
                    nextActivity = new Intent(activity, ProfileActivity.class);
                    break;
            }

            if (nextActivity != null) {
                activity.startActivity(nextActivity);
            }
        }
    };
    /**
     * Held by reference, not copied, so addNotifications appends to the caller's list and that
     * list must be mutable.
     */
    private List<RingNotification> notifications;
    private User user;
    private Date today;
    private Date yesterday;
    private String todayLabel;
    private String yesterdayLabel;
    /**
     * timeFormat receives the day-month-year format and dateFormat the time format;
     * bindNotification uses dateFormat for each row's time label and timeFormat for the date
     * header.
     */
    private DateFormat timeFormat;
    private DateFormat dateFormat;

    private int lightGray;
    private int darkGray;

    public NotificationAdapter(BaseActivity activity, User user, List<RingNotification> notifications) {
        this.activity = activity;
        this.user = user;
        this.inflater = LayoutInflater.from(activity);
        setNotifications(notifications);

        loadResources(activity);
    }

    @Override
    public int getItemCount() {
        // Throws if the list given to the constructor or setNotifications is null.
        return notifications.size();
    }

    @Override
    public long getItemId(int position) {
        return notifications.get(position).getId();
    }

    private void loadResources(Context context) {
        Resources resources = context.getResources();
        lightGray = ResourceHelper.getColorCompat(resources, R.color.text_light_gray);
        darkGray = ResourceHelper.getColorCompat(resources, R.color.text_dark_gray);

        todayLabel = resources.getString(R.string.today);
        yesterdayLabel = resources.getString(R.string.prompt_yesterday);
        timeFormat = DateTimeUtils.getDayMonthYearFormat();
        dateFormat = DateTimeUtils.getTimeFormat();

        today = new Date();
        yesterday = new Date();
        // Reference dates are fixed when the adapter is built; 1000 * 60 * 60 * 24 is 86,400,000
        // ms, which fits in an int, so yesterday is exactly 24 hours before today.
        yesterday.setTime(today.getTime() - 1000 * 60 * 60 * 24);
    }

    /**
     * Replaces the list reference and redraws every row; the constructor calls this before
     * loadResources.
     */
    public void setNotifications(List<RingNotification> notifications) {
        this.notifications = notifications;
        notifyDataSetChanged();
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.message_item_layout, parent, false);
        return new NotificationViewHolder(view);
    }

    /**
     * Appends the given notifications to the data source and refreshes the list.
     */
    public void addNotifications(List<RingNotification> content) {
        // Mutates the list the caller passed in, so an unmodifiable list throws here.
        notifications.addAll(content);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, int position) {
        RingNotification notification = notifications.get(position);
        bindNotification(holder, notification, position);
    }

    private void bindNotification(NotificationViewHolder viewHolder, RingNotification notification, int index) {
        // Content is parsed as HTML by HtmlUtils. Empty or null content leaves the previous text
        // in the view but hides it.
        String message = notification.getContent();

        if (!TextUtils.isEmpty(message)) {
            viewHolder.messageText.setText(HtmlUtils.htmlToSpannedWithListTags(message, true));
        }

        boolean showMessage = !TextUtils.isEmpty(message);

        if (showMessage) {
            viewHolder.messageText.setVisibility(View.VISIBLE);
            // Unread rows use dark gray and read rows light gray, so the redraw the click listener
            // asks for after markRead is what fades a row.
            if (notification.isUnread()) {
                viewHolder.messageText.setTextColor(darkGray);
            } else {
                viewHolder.messageText.setTextColor(lightGray);
            }
        } else {
            viewHolder.messageText.setVisibility(View.GONE);
        }

        Date messageDate = new Date(notification.getTime());
        String messageTimestamp = dateFormat.format(messageDate);
        String dateValue = null;
        boolean hideDate = false;
        boolean hideTimestamp = false;

        // Headers are removed against the row above: the date frame hides when both fall on the
        // same day, and the time label hides when both format to the same string. For example,
        // items at 09:15:00 and 09:15:40 on one day show the date and time only on the first, if
        // the time format stops at minutes. The first row always shows both.
        if (index > 0) {
            RingNotification previousMessage = notifications.get(index - 1);
            Date previousDate = new Date(previousMessage.getTime());
            hideDate = DateTimeUtils.isSameDay(messageDate, previousDate);
            String previousTimestamp = dateFormat.format(previousDate);
            hideTimestamp = messageTimestamp.equals(previousTimestamp);
        }

        // The header label is today's label, then yesterday's, and otherwise the day-month-year
        // date, tested against the dates fixed in loadResources.
        if (!hideDate) {
            if (DateTimeUtils.isSameDay(messageDate, today)) {
                dateValue = todayLabel;
            } else if (DateTimeUtils.isSameDay(messageDate, yesterday)) {
                dateValue = yesterdayLabel;
            } else {
                dateValue = timeFormat.format(messageDate);
            }
        }

        // Every row shows the app name and logo, not the sender.
        viewHolder.nameText.setText(R.string.app_name);
        viewHolder.avatar.setImageResource(R.drawable.white_round_logo);

        if (hideDate) {
            viewHolder.dateFrame.setVisibility(View.GONE);
        } else {
            viewHolder.dateFrame.setVisibility(View.VISIBLE);
            viewHolder.dateText.setText(dateValue);
        }

        if (!hideTimestamp) {
            viewHolder.statusText.setText(messageTimestamp);
            viewHolder.statusText.setVisibility(View.VISIBLE);
        } else {
            viewHolder.statusText.setVisibility(View.GONE);
        }

        // Tags carry the notification to the shared click listener and are set on each bind, so a
        // recycled view opens the item it now shows.
        viewHolder.itemView.setTag(notification);
        viewHolder.avatar.setTag(notification);
        viewHolder.itemView.setOnClickListener(itemClickListener);
        viewHolder.avatar.setOnClickListener(itemClickListener);
    }

    /**
     * Looks up the row's views once per inflation; the layout must contain each id used, since the
     * casts and the avatar call depend on them.
     */
    public class NotificationViewHolder extends RecyclerView.ViewHolder {
        View dateFrame;
        RingTextView dateText;
        RingTextView statusText;
        RingTextView nameText;
        RingTextView messageText;
        AvatarView avatar;

        NotificationViewHolder(View itemView) {
            super(itemView);

            dateFrame = itemView.findViewById(R.id.date_frame);
            dateText = (RingTextView) itemView.findViewById(R.id.date);
            statusText = (RingTextView) itemView.findViewById(R.id.message_status);
            nameText = (RingTextView) itemView.findViewById(R.id.name);
            avatar = (AvatarView) itemView.findViewById(R.id.avatar);
            avatar.setImageResource(R.drawable.white_round_logo);

            messageText = (RingTextView) itemView.findViewById(R.id.message);
        }
    }
}
