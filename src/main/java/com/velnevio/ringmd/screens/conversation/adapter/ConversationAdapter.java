/*
 * Builds the rows of a conversation list from a list of messages, with an optional notification
 * row pinned at position 0 that shifts every message index down by one. Each message row shows the
 * other party: the sender when the current user is the receiver, otherwise the receiver. Its
 * background marks rows whose sender or receiver id is in the highlighted set. Both bind paths tag
 * the avatar and the whole row and attach one shared click listener. That listener tells rows
 * apart by tag: the notification opens the notifications screen, an avatar opens a profile or a
 * support conversation, and any other row opens the conversation.
 */
package com.velnevio.ringmd.screens.conversation.adapter;

import androidx.core.view.ViewCompat;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.AnalyticsTracker;
import app.util.DateTimeUtils;
import app.util.HtmlUtils;
import app.util.IntentUtils;
import app.util.NetworkMonitor;
import app.util.ResourceHelper;
import app.util.ViewUtils;

import com.velnevio.ringmd.customview.AvatarView;
import com.velnevio.ringmd.datamodel.model.Message;
import com.velnevio.ringmd.datamodel.model.RingFile;
import com.velnevio.ringmd.datamodel.model.RingNotification;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.conversation.NotificationsActivity;
import com.velnevio.ringmd.screens.doctorprofile.ProviderProfileActivity;
import com.velnevio.ringmd.screens.patientprofile.PatientProfileActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.MessageViewHolder> {

    private final BaseActivity activity;
    private final LayoutInflater inflater;
    private final User currentUser;
    private final com.nostra13.universalimageloader.core.ImageLoader imageLoader;
    private final com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;
    private final DateFormat dateFormat;
    private List<Message> messages;
    private Resources resources;
    /**
     * Drawable resource id used both for highlighted message rows and for an unread notification.
     */
    private int unreadBackground;
    private int cardBackground;
    /**
     * Kept sorted by setHighlightedIds so Arrays.equals can detect an unchanged set; null means
     * nothing is highlighted.
     */
    private long[] highlightedIds;
    /**
     * Created lazily by the first attachment row, then shared by every later row with its bounds
     * already set.
     */
    private Drawable attachmentIcon;
    /**
     * When non-null, this occupies position 0 ahead of all messages.
     */
    private RingNotification notification;

    public ConversationAdapter(BaseActivity activity, List<Message> messages, User currentUser) {
        this.messages = messages;
        this.currentUser = currentUser;
        this.activity = activity;
        this.resources = this.activity.getResources();
        this.inflater = LayoutInflater.from(activity);
        this.imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        this.displayOptions = ViewUtils.getFadeDisplayOptions();
        this.dateFormat = DateTimeUtils.getIsoDateTimeFormat();
        this.unreadBackground = R.drawable.bgr_conversation_item_unread;
        this.cardBackground = R.drawable.bgr_card_item;
    }

    @Override
    public int getItemCount() {
        // Example: 5 messages plus a notification give 6 rows.
        return messages.size() + (notification != null ? 1 : 0);
    }

    @Override
    public long getItemId(int i) {
        return messages.get(i).getId();
    }

    /**
     * Only stores the value and does not notify observers, so the extra row appears on the next
     * refresh, such as setMessages.
     */
    public void setNotification(RingNotification notification) {
        this.notification = notification;
    }

    public void setMessages(List<Message> messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = inflater.inflate(R.layout.conversation_item_layout, viewGroup, false);
        return new MessageViewHolder(view);
    }

    /**
     * Appends into the list held by reference, so the list passed in earlier must support addAll.
     */
    public void addMessages(List<Message> messages) {
        this.messages.addAll(messages);
        notifyDataSetChanged();
    }

    /**
     * Sorts the caller's array in place. A null argument is ignored, and the current highlights
     * stay. Example: [7, 3] becomes [3, 7], which equals a stored [3, 7], so no refresh happens.
     */
    public void setHighlightedIds(long[] highlightedIds) {
        if ( highlightedIds == null ) return;
        Arrays.sort(highlightedIds);
        if ( !Arrays.equals(this.highlightedIds, highlightedIds) ) {
            this.highlightedIds = highlightedIds;
            notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        if ( position == 0 && notification != null ) {
            bindNotification(holder);
        } else {
            // Example: with a notification present, position 3 maps to message index 2.
            final Message msg = messages.get(notification != null ? position - 1 : position);
            bindMessage(holder, msg);
        }
    }

    private void bindNotification(MessageViewHolder holder) {
        holder.container.setBackgroundResource(notification.isUnread() ? unreadBackground : cardBackground);

        // bind content
        String content = notification.getContent();
        if (content != null && !content.isEmpty()) {
            holder.messageText.setText(HtmlUtils.htmlToSpannedWithListTags(content, true));
            holder.messageText.setCompoundDrawables(null, null, null, null);
        }

        // bind user data
        holder.nameText.setText(R.string.app_name);
        // A time of zero or less shows no time at all.
        if ( notification.getTime() > 0 ) {
            holder.timeText.setText(DateTimeUtils.formatRelativeTime(activity, notification.getTime(), false, false));
        } else {
            holder.timeText.setText("");
        }
        holder.avatar.setImageResource(R.drawable.white_round_logo);
        // The notification instance itself is the tag, which onItemClickListener compares by
        // reference.
        holder.avatar.setTag(notification);
        holder.avatar.setOnClickListener(onItemClickListener);
        holder.itemView.setTag(notification);
        holder.itemView.setOnClickListener(onItemClickListener);
    }

    private void bindMessage(MessageViewHolder holder, Message msg) {
        // Linear scan: the row is highlighted if either party's id appears anywhere in
        // highlightedIds.
        boolean highlighted = false;
        if ( highlightedIds != null ) {
            for (long id: highlightedIds) {
                if ( id == msg.getSenderId() || id == msg.getReceiverId() ) {
                    highlighted = true;
                    break;
                }
            }
        }

        holder.container.setBackgroundResource(
                highlighted ? unreadBackground : cardBackground);

        // Picks the other party: the sender when this user received the message, otherwise the
        // receiver.
        if ( currentUser.getId() == msg.getReceiverId() ) {
            holder.nameText.setText(msg.getSender().getName());
            holder.avatar.setAvatar(msg.getSender());
            // A remote image is requested only while NetworkMonitor reports quality above zero;
            // otherwise the avatar keeps what setAvatar gave it.
            if (NetworkMonitor.getNetworkQuality() > 0) {
                loadAvatar(msg.getSender().getAvatar(), holder.avatar);
            }
        } else {
            holder.nameText.setText(msg.getReceiver().getName());
            holder.avatar.setAvatar(msg.getReceiver());
            if (NetworkMonitor.getNetworkQuality() > 0) {
                loadAvatar(msg.getReceiver().getAvatar(), holder.avatar);
            }
        }

        RingFile attachFile = msg.getAttachFile();
        if ( attachFile != null ) {
            holder.messageText.setText(attachFile.getFileName());
            if ( attachmentIcon == null ) {
                attachmentIcon = ResourceHelper.getDrawableCompat(resources, R.drawable.ic_attachment);
                // Scales the icon to the text_size_32 height while keeping its aspect ratio.
                // Example: a 24x32 intrinsic icon gives ratio 0.75, so with d = 64 px the bounds
                // are 48x64.
                float aspectRatio = attachmentIcon.getIntrinsicWidth() / (float) attachmentIcon.getIntrinsicHeight();
                int d = resources.getDimensionPixelSize(R.dimen.text_size_32);
                attachmentIcon.setBounds(0, 0, (int) (d * aspectRatio), d);
            }
            holder.messageText.setCompoundDrawables(attachmentIcon, null, null, null);
        } else {
            String content = msg.getContent();

            // Empty or null content clears the text view.
            holder.messageText.setCompoundDrawables(null, null, null, null);
            if (content != null && !content.isEmpty()) {
                holder.messageText.setText(HtmlUtils.htmlToSpannedWithListTags(content, true));
            } else {
                holder.messageText.setText("");
            }
        }

        long time;
        try {
            // Parses the message's ISO timestamp. On a ParseException it logs the error and falls
            // back to the current time.
            Date date = dateFormat.parse(msg.getDateCreated());
            time = date.getTime();
        } catch (ParseException e) {
            Log.e("ConversationsAdapter", e.getMessage());
            time = System.currentTimeMillis();
        }

        holder.timeText.setText(DateTimeUtils.formatRelativeTime(activity, time, false, false));
        holder.avatar.setTag(msg);
        holder.avatar.setOnClickListener(onItemClickListener);
        holder.itemView.setTag(msg);
        holder.itemView.setOnClickListener(onItemClickListener);
    }

    /**
     * One listener serves avatars and whole rows on every row. Each view's tag decides the action.
     */
    private final View.OnClickListener onItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Reference equality works because bindNotification tags views with this same
            // instance.
            if (view.getTag() == notification) {
                HashMap<String, String> params = AnalyticsTracker.newParamMap();
                params.put("Page", "Notifications");
                AnalyticsTracker.logEventWithParams(
                        Provider.isProvider(currentUser) ? "Open Provider Page" : "Open Patient Page", params);
                Intent intent = new Intent(activity, NotificationsActivity.class);
                activity.startActivity(intent);
            } else {
                final Message message = (Message) view.getTag();

                // Uses the same other-party rule as bindMessage.
                User user = currentUser.getId() == message.getReceiverId() ?
                        message.getSender() : message.getReceiver();

                // Avatars get this listener themselves, so their view id separates an avatar tap
                // from a row tap.
                if (view.getId() == R.id.avatar) {

                    // Support users open a conversation instead of a profile, and admin or system
                    // users do nothing.
                    if ( user.isSupport() ) {
                        IntentUtils.openConversation(activity, user);
                        return;
                    }
                    else if (user.isAdmin() || user.isSystem())
                        return;

                    final Intent intent;
                    // The profile screen depends on whether the user is a provider; both screens
                    // receive the id under X_USER_ID.
                    if (Provider.isProvider(user)) {
                        intent = new Intent(activity, ProviderProfileActivity.class);
                        intent.putExtra("X_USER_ID", user.getId());
                    } else {
                        intent = new Intent(activity, PatientProfileActivity.class);
                        intent.putExtra("X_USER_ID", user.getId());

                    }
                    activity.startActivity(intent);
                } else {
                    IntentUtils.openConversation(activity, user);
                }
            }
        }
    };

    /**
     * Only http or https URLs are loaded; anything else, including null, leaves the avatar
     * unchanged.
     */
    private void loadAvatar(String url, ImageView avatar) {
        if (URLUtil.isNetworkUrl(url)) {
            imageLoader.displayImage(url, avatar, displayOptions);
        }
    }

    public class MessageViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout container;
        AvatarView avatar;
        TextView messageText;
        TextView nameText;
        TextView timeText;

        MessageViewHolder(View itemView) {
            super(itemView);
            // Sets the row's elevation to zero on each new holder.
            ViewCompat.setElevation(this.itemView, 0.0F);
            container = (RelativeLayout) itemView.findViewById(R.id.list_item);
            avatar = (AvatarView) itemView.findViewById(R.id.avatar);
            messageText = (TextView) itemView.findViewById(R.id.message);
            nameText = (TextView) itemView.findViewById(R.id.name);
            timeText = (TextView) itemView.findViewById(R.id.time);
        }
    }
}
