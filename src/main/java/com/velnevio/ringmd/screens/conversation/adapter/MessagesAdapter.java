/*
 * Binds a conversation's messages to list rows, grouping consecutive messages from one sender,
 * adding day headers and time labels, and showing attachments with an optional save action. The
 * constructor stores the list, reads the current user from the session and prepares labels,
 * formats, colors and image options before any row is bound. getView inflates or reuses a row and
 * calls bindView, which also reads the neighbouring messages to decide grouping. Image attachments
 * are read from a local cache file when it exists; otherwise they load from their path and a
 * listener writes the bitmap to that cache on a background executor. Saving a document opens a
 * dialog whose callback swaps in the updated attachment, caches the message and refreshes the
 * list.
 */
package com.velnevio.ringmd.screens.conversation.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import app.api.RequestCallback;
import app.api.RequestFacade;
import app.cache.AppCache;
import app.cache.CacheDirs;
import app.util.AnalyticsTracker;
import app.util.DateTimeUtils;
import app.util.FileUtils;
import app.util.FontManager;
import app.util.HtmlUtils;
import app.util.ResourceHelper;
import app.util.ViewUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import com.velnevio.ringmd.application.SessionManager;
import com.velnevio.ringmd.customview.AvatarView;
import com.velnevio.ringmd.customview.RingTextView;
import com.velnevio.ringmd.customview.TextDrawable;
import com.velnevio.ringmd.datamodel.model.Message;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.conversation.SaveDocumentDialog;
import com.velnevio.ringmd.screens.doctorprofile.ProviderProfileActivity;
import com.velnevio.ringmd.screens.patientprofile.PatientProfileActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Adapter showing the messages of a conversation.
 */
public class MessagesAdapter extends BaseAdapter {

    /**
     * Used for resources, starting profile screens, showing dialogs and checking isFinishing
     * before callbacks touch the UI.
     */
    private final BaseActivity activity;
    /**
     * The other side of the conversation; any message whose sender id differs from this user's id
     * is drawn as the current user's.
     */
    private final User participant;
    private final User currentUser;
    private final LayoutInflater inflater;

    // Date
    private String todayLabel;
    private String yesterdayLabel;
    private DateFormat dayFormat;
    private DateFormat parseFormat;
    private DateFormat timeFormat;
    /**
     * Set once in initResources, so the Today and Yesterday labels are judged against the moment
     * the adapter was built, not the moment a row is bound.
     */
    private Date today;
    private Date yesterday;
    private int blueColor;

    /**
     * Label drawable that replaces the save icon once an attachment is saved; buttonSize restores
     * the icon's fixed size when a recycled row shows an unsaved file.
     */
    private TextDrawable saveDrawable;
    private int buttonSize;

    /**
     * Always kept sorted by messageComparator, because bindView compares each message with the
     * items at position - 1 and position + 1.
     */
    private List<Message> messages;
    private int darkGrayColor;
    private int hintColor;

    private ImageLoader imageLoader;
    private DisplayImageOptions avatarOptions;
    private DisplayImageOptions attachmentOptions;
    /**
     * Used when the image comes from the adapter's own cache file, decoded at a power-of-two
     * sample size; attachmentOptions is used for the first network load at full scale.
     */
    private DisplayImageOptions cachedImageOptions;

    private final Comparator<Message> messageComparator = new Comparator<Message>() {
        @Override
        public int compare(Message lhs, Message rhs) {
            // Only when both ids are zero or positive is the id difference used; for example ids
            // 12 and 15 give -3, so 12 sorts first. If either id is negative, the two date strings
            // are compared lexically.
            if (lhs.getId() >= 0 && rhs.getId() >= 0) {
                // Both have ids: order by id
                return (int) (lhs.getId() - rhs.getId());
            }

            // Sort by date
            return lhs.getDateCreated().compareTo(rhs.getDateCreated());
        }
    };
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The same listener is attached to the avatar and the attachment container of every
            // row, so it tells them apart by view id.
            switch (v.getId()) {
                case R.id.attachment_container: {
                    AnalyticsTracker.logButtonClick("Attachment link", "Messages page");
                    // The tag is set in bindView to the row's current attachment.
                    Message.AttachedFile attachedFile = (Message.AttachedFile) v.getTag();
                    if (attachedFile != null) {
                        FileUtils.openAttachment(activity, attachedFile);
                    }
                    break;
                }
                case R.id.avatar: {
                    // Support participants have no profile screen, so a tap on their avatar does
                    // nothing.
                    if (participant.isSupport()) {
                        return;
                    }
                    // bindView makes the avatar clickable only on the participant's messages, so
                    // the profile opened here is always the participant's.
                    Intent intent;
                    if (Provider.isProvider(participant)) {
                        intent = new Intent(activity, ProviderProfileActivity.class);
                        intent.putExtra("X_USER_ID", participant.getId());
                    } else {
                        intent = new Intent(activity, PatientProfileActivity.class);
                        intent.putExtra("X_USER_ID", participant.getId());
                    }
                    activity.startActivity(intent);
                    break;
                }
            }
        }
    };
    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The attachment is read from the parent's tag, so the save button has to sit directly
            // inside the view that bindView tags with the AttachedFile.
            ViewGroup container = (ViewGroup) v.getParent();
            Message.AttachedFile attachedFile = (Message.AttachedFile) container.getTag();
            // The dialog is keyed by attachment id and reports back through saveCallback, which
            // then marks the matching message.
            SaveDocumentDialog dialog = SaveDocumentDialog.newInstance(attachedFile.getId());
            dialog.setExternalCallback(saveCallback);
            dialog.showAllowingStateLoss(activity.getSupportFragmentManager(),
                    "SaveDocumentDialog");
        }
    };
    private RequestCallback<Message.AttachedFile> saveCallback =
            new RequestCallback<Message.AttachedFile>() {

                // Finds the first message whose attachment id equals the saved one, swaps in the
                // returned attachment so isSaved now reports the saved state, writes the message
                // to the app cache and redraws, which turns the save icon into the saved label.
                @Override
                public void onSuccess(Message.AttachedFile attachedFile, boolean isRequestFinish) {
                    if (activity.isFinishing()) {
                        // Skip
                        return;
                    }
                    for (Message message : messages) {
                        if (message.getAttachFile() != null &&
                                message.getAttachFile().getId() == attachedFile.getId()) {
                            message.setAttachFile(attachedFile);
                            AppCache.getInstance(activity).cacheMessage(message);
                            notifyDataSetChanged();
                            break;
                        }
                    }
                }

                @Override
                public void onFailure(String errorMessage) {
                    // Does nothing once the activity is finishing, so no dialog is shown on a
                    // closing screen.
                    if (activity.isFinishing()) {
                        // Skip
                        return;
                    }
                    activity.showErrorDialog(null, errorMessage, false);
                }
            };

    public MessagesAdapter(BaseActivity activity, User participant, List<Message> messages) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.participant = participant;
        // setMessages runs before currentUser and the resources are set, so the refresh it
        // triggers must not draw rows yet.
        setMessages(messages);
        currentUser = SessionManager.getInstance(activity).getUser();
        initResources(activity);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public long getItemId(int position) {
        // Row ids come straight from the message ids.
        return messages.get(position).getId();
    }

    @Override
    public Message getItem(int position) {
        return messages.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View layout;
        // A new row is inflated and its views are looked up once and kept in a ViewHolder stored
        // as the row's tag; a recycled row reuses that holder, so bindView has to reset every view
        // it might have changed for an earlier message.
        if (convertView == null) {
            holder = new ViewHolder();
            layout = inflater.inflate(R.layout.message_item_layout, parent, false);

            holder.dateFrame = layout.findViewById(R.id.date_frame);
            holder.dateView = (RingTextView) layout.findViewById(R.id.date);
            holder.nameView = (RingTextView) layout.findViewById(R.id.name);
            holder.avatar = (AvatarView) layout.findViewById(R.id.avatar);
            holder.messageView = (RingTextView) layout.findViewById(R.id.message);
            holder.messageStatus = (RingTextView) layout.findViewById(R.id.message_status);
            holder.avatar.setOnClickListener(itemClickListener);

            // Attachment container
            holder.attachmentDescription = (RingTextView) layout.findViewById(R.id.attachment_description);
            holder.attachmentContainer = layout.findViewById(R.id.attachment_container);
            holder.attachmentIcon = (ImageView) layout.findViewById(R.id.attachment);
            holder.saveButton = (ImageView) layout.findViewById(R.id.save_btn);
            holder.attachmentContainer.setOnClickListener(itemClickListener);

            layout.setTag(holder);
        } else {
            layout = convertView;
            holder = (ViewHolder) layout.getTag();
        }

        bindView(holder, messages.get(position), position);
        return layout;
    }

    /**
     * Removal goes through List.remove, so the message is matched by Message.equals.
     */
    public void removeMessage(Message message) {
        messages.remove(message);
        notifyDataSetChanged();
    }

    public void removeMessages(List<Message> removedMessages) {
        if (removedMessages == null || removedMessages.isEmpty()) {
            return;
        }
        // Messages are matched by id; only the first message with each id is removed, and the list
        // is not refreshed here.
        synchronized ("MessagesAdapter") {
            for (int i = 0; i < removedMessages.size(); i++) {
                Message message = removedMessages.get(i);
                for (int j = 0; j < messages.size(); j++) {
                    Message currentMessage = messages.get(j);
                    if (currentMessage.getId() == message.getId()) {
                        messages.remove(currentMessage);
                        break;
                    }
                }
            }
        }
    }

    /**
     * The adapter keeps the caller's list itself and sorts it in place, so later changes by the
     * adapter are visible to the caller and the other way round.
     */
    public void setMessages(List<Message> messages) {
        this.messages = messages;
        Collections.sort(this.messages, messageComparator);
        notifyDataSetChanged();
    }

    private void initResources(Context context) {
        Resources res = context.getResources();
        // Everything prepared here is reused for every row, so bindView creates no formats,
        // drawables or colors per row.
        todayLabel = res.getString(R.string.today);
        yesterdayLabel = res.getString(R.string.prompt_yesterday);
        dayFormat = DateTimeUtils.getDayMonthYearFormat();
        parseFormat = DateTimeUtils.getIsoDateTimeFormat();
        timeFormat = DateTimeUtils.getTimeFormat();

        saveDrawable = new TextDrawable(context);
        saveDrawable.setText(ResourceHelper.getCleanString(res, R.string.saved));
        saveDrawable.setAllCaps(true);
        saveDrawable.setTextColor(ResourceHelper.getColorCompat(res, R.color.text_light_gray));
        FontManager.INSTANCE.applyFontToDrawable(activity, saveDrawable,
                "OpenSans-Bold.ttf");
        saveDrawable.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                res.getDimensionPixelSize(R.dimen.text_size_default_36));
        blueColor = ResourceHelper.getColorCompat(res, R.color.blue_dark);
        buttonSize = res.getDimensionPixelSize(R.dimen.button_drawable_size);

        darkGrayColor = ContextCompat.getColor(context, R.color.text_dark_gray);
        hintColor = ContextCompat.getColor(context, R.color.text_hint);

        // Yesterday is exactly one day in milliseconds before now; isSameDay then decides whether
        // a message falls on that calendar day.
        today = new Date();
        yesterday = new Date();
        yesterday.setTime(today.getTime() - DateUtils.DAY_IN_MILLIS);

        imageLoader = ImageLoader.getInstance();
        avatarOptions = ViewUtils.getFadeDisplayOptions();

        // Attachments from the network are kept out of the loader's memory and disk caches; the
        // adapter writes its own PNG copy in cacheBitmap instead.
        DisplayImageOptions.Builder displayBuilder = new DisplayImageOptions.Builder();
        displayBuilder.imageScaleType(ImageScaleType.NONE_SAFE);
        displayBuilder.cacheInMemory(false);
        displayBuilder.cacheOnDisk(false);
        displayBuilder.considerExifParams(true);
        attachmentOptions = displayBuilder.build();

        displayBuilder = new DisplayImageOptions.Builder();
        displayBuilder.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
        displayBuilder.cacheInMemory(false);
        displayBuilder.cacheOnDisk(false);
        displayBuilder.considerExifParams(true);
        cachedImageOptions = displayBuilder.build();
    }

    /**
     * Presence is tested with List.contains, that is Message.equals; the method returns true at
     * the first incoming message not already held.
     */
    public boolean hasNewMessages(List<Message> newMessages) {
        synchronized ("MessagesAdapter") {
            for (Message message : newMessages) {
                if (!this.messages.contains(message)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Duplicates by Message.equals are skipped; for example, with three incoming messages of which
     * one is already present, two are added and 2 is returned. The list is re-sorted once after
     * all additions.
     */
    public int addMessages(List<Message> newMessages) {
        int newCount = 0;
        for (Message newMessage : newMessages) {
            if (!messages.contains(newMessage)) {
                messages.add(newMessage);
                ++newCount;
            }
        }
        Collections.sort(messages, messageComparator);
        notifyDataSetChanged();
        return newCount;
    }

    /**
     * Update message or add to list
     *
     * @param message updated message
     */
    public void updateMessage(Message message) {
        // A message equal to one already in the list replaces it in place; otherwise it is
        // appended, and the sort then moves it into position.
        int position = messages.indexOf(message);
        if (position >= 0) {
            messages.set(position, message);
        } else {
            messages.add(message);
        }
        Collections.sort(messages, messageComparator);
        notifyDataSetChanged();
    }

    /**
     * Sets the attachment, text, status line, avatar, name and day header of one row, using its
     * neighbours in the list to decide grouping.
     */
    private void bindView(ViewHolder holder, Message message, int position) {
        String boldLabel = null;
        String greyLabel = null;
        String dateCreated;

        Message.AttachedFile attachedFile = message.getAttachFile();
        // The icon's tag is set even when it is null, so a cached bitmap posted later by
        // cacheBitmap for an earlier message is not drawn into this recycled row.
        holder.attachmentIcon.setTag(attachedFile);
        if (attachedFile != null) {
            if (attachedFile.getContentType() != null
                    && attachedFile.getContentType().contains("image")) {
                // The generic icon shows until the image arrives, so a recycled row does not flash
                // the previous message's picture.
                holder.attachmentIcon.setImageResource(R.drawable.ic_attachment);
                String cachedFile = CacheDirs.buildCachePath(CacheDirs.ATTACHMENT_IMAGES_FOLDER,
                        Long.toString(attachedFile.getId()));
                boolean loaded = false;
                // The cache file is named after the attachment id, so a file found here came from
                // an earlier load of the same attachment.
                if (cachedFile != null) {
                    File file = new File(cachedFile);
                    if (file.exists()) {
                        imageLoader.displayImage(Uri.fromFile(file).toString(), holder.attachmentIcon,
                                cachedImageOptions);
                        loaded = true;
                    }
                }
                if (!loaded) {
                    imageLoader.displayImage(attachedFile.getPath(), holder.attachmentIcon,
                            attachmentOptions, new CacheImageListener(attachedFile));
                }
            } else {
                holder.attachmentIcon.setImageResource(attachedFile.getIconResource());
            }
            holder.attachmentContainer.setVisibility(View.VISIBLE);
            holder.attachmentContainer.setTag(attachedFile);
            holder.attachmentDescription.setText(attachedFile.getFileName());

            // The save button is hidden for attachments sent by a provider and for viewers who are
            // not providers.
            if (Provider.isProvider(message.getSender()) || !Provider.isProvider(currentUser)) {
                holder.saveButton.setVisibility(View.GONE);
            } else {
                // Sent by a non-provider and viewed by a provider: the document can be saved.
                holder.saveButton.setVisibility(View.VISIBLE);
                // A saved file shows the text label at its natural size with no click handler or
                // tint; the other branch puts back the tinted icon, fixed size and listener, since
                // a reused row may still hold the saved state.
                if (attachedFile.isSaved()) {
                    holder.saveButton.setEnabled(false);
                    holder.saveButton.setOnClickListener(null);
                    holder.saveButton.setImageDrawable(saveDrawable);
                    holder.saveButton.clearColorFilter();
                    holder.saveButton.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    holder.saveButton.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    // Restore button
                    holder.saveButton.setEnabled(true);
                    holder.saveButton.setOnClickListener(saveClickListener);
                    holder.saveButton.setImageResource(R.drawable.ic_save);
                    holder.saveButton.setColorFilter(blueColor);
                    holder.saveButton.getLayoutParams().width = buttonSize;
                    holder.saveButton.getLayoutParams().height = buttonSize;
                }
            }
        } else {
            holder.attachmentContainer.setVisibility(View.GONE);
        }

        String messageText = message.getContent();
        // Content is turned into styled text from HTML; empty or null content hides the text view,
        // so a message with only an attachment shows no blank line.
        if (!TextUtils.isEmpty(messageText)) {
            holder.messageView.setText(HtmlUtils.htmlToSpannedWithListTags(messageText, true));
            holder.messageView.setVisibility(View.VISIBLE);
        } else {
            holder.messageView.setVisibility(View.GONE);
        }

        dateCreated = message.getDateCreated();

        // newGroup true means this message continues the previous one and its avatar and name are
        // hidden; anotherGroup true means no following message continues it, so the time is shown
        // under it.
        boolean newGroup = false;
        boolean sameDay = false;
        boolean anotherGroup = true;
        Message previousMessage = null;
        Date previousDate;
        try {
            Date messageDate = parseFormat.parse(dateCreated);

            // The first row never joins a group and always gets a day header, since sameDay stays
            // false.
            if (position > 0) {
                previousMessage = messages.get(position - 1);
                // Parse date
                previousDate = parseFormat.parse(previousMessage.getDateCreated());
                sameDay = DateTimeUtils.isSameDay(messageDate, previousDate);
                // For example, two messages from one sender at 10:00 and 10:03 on the same day
                // differ by 180000 ms, below 300000 (five minutes), so the second joins the
                // first's group.
                if (sameDay && previousMessage.getSenderId() == message.getSenderId()) {
                    // Less than 5 minutes apart
                    if ((messageDate.getTime() - previousDate.getTime()) < 300000L) {
                        // Merge this group
                        newGroup = true;
                    }
                }
            }

            // The header reads Today, Yesterday or the day in dayFormat; it is shown only when
            // this message starts a new day.
            if (!sameDay) {
                if (DateTimeUtils.isSameDay(messageDate, today)) {
                    boldLabel = todayLabel;
                } else if (DateTimeUtils.isSameDay(messageDate, yesterday)) {
                    boldLabel = yesterdayLabel;
                } else {
                    boldLabel = DateTimeUtils.reformatDate(dateCreated, dayFormat);
                }
            }

            // The last row always shows its time. For a message at 10:00 followed by the same
            // sender at 10:04, the difference 240000 is within 300000, so 10:00 shows no time and
            // only the last message in the run does.
            if (position < messages.size() - 1) {
                Message nextMessage = messages.get(position + 1);
                // Parse date
                Date nextDate = parseFormat.parse(nextMessage.getDateCreated());

                if (DateTimeUtils.isSameDay(messageDate, nextDate) &&
                        nextMessage.getSenderId() == message.getSenderId() &&
                        (nextDate.getTime() - messageDate.getTime()) <= 300000L) {
                    anotherGroup = false;
                }
            }
            if (anotherGroup) {
                // Show time
                greyLabel = DateTimeUtils.reformatDate(dateCreated, timeFormat);
            }
        } catch (ParseException e) {
            // On a parse error the flags keep whatever values they had reached, so the row is
            // still bound with those defaults and possibly null labels.
            Log.e("MessagesAdapter", "Parse date error: " + e.getMessage());
        }

        // Both non-default states draw the text in the hint color and never show the time label;
        // only the default state shows it, and only for the last message in a group.
        switch (message.getSendStatus()) {
            case 1: {
                // Sending: grey text, no status
                holder.messageView.setTextColor(hintColor);
                holder.messageStatus.setVisibility(View.GONE);
                break;
            }
            case 2: {
                // Sending failed: error status
                holder.messageView.setTextColor(hintColor);
                holder.messageStatus.setText(R.string.error_sending_message);
                holder.messageStatus.setVisibility(View.VISIBLE);
                break;
            }
            default: {
                holder.messageView.setTextColor(darkGrayColor);
                if (anotherGroup) {
                    holder.messageStatus.setText(greyLabel);
                    holder.messageStatus.setVisibility(View.VISIBLE);
                } else {
                    holder.messageStatus.setVisibility(View.GONE);
                }
                break;
            }
        }

        // Init avatar
        User user;
        // The avatar is clickable only on the participant's messages, where itemClickListener
        // opens the participant's profile.
        if (message.getSenderId() == participant.getId()) {
            user = participant;
            holder.avatar.setClickable(true);
        } else {
            user = currentUser;
            holder.avatar.setClickable(false);
        }
        if (newGroup) {
            holder.avatar.setImageDrawable(null);
            holder.avatar.setVisibility(View.GONE);
            holder.nameView.setVisibility(View.GONE);
        } else {
            holder.avatar.setVisibility(View.VISIBLE);
            // setAvatar is called first, then a network avatar URL is loaded on top of it;
            // non-network or null URLs are not loaded.
            holder.avatar.setAvatar(user);
            // Network avatar
            String avatarUrl = user.getAvatar();
            if (avatarUrl != null && URLUtil.isNetworkUrl(avatarUrl)) {
                imageLoader.displayImage(avatarUrl, holder.avatar, avatarOptions);
            }
            holder.nameView.setVisibility(View.VISIBLE);
            holder.nameView.setText(user.getName());
        }

        // sameDay is true only when a previous message exists on the same calendar day, so the
        // header shows on the first row and at each change of day.
        if (sameDay) {
            holder.dateFrame.setVisibility(View.GONE);
        } else {
            holder.dateFrame.setVisibility(View.VISIBLE);
            holder.dateView.setText(boldLabel);
        }
    }

    /**
     * Removes every message with a positive id; stepping i back after each removal keeps the next
     * item from being skipped. For example, ids [5, -1, 7] leave [-1]. The list is not refreshed
     * here.
     */
    public void clearSentMessages() {
        synchronized ("MessagesAdapter") {
            for (int i = 0; i < messages.size(); i++) {
                Message messageItem = messages.get(i);
                if (messageItem.getId() > 0) {
                    // Has id clear it
                    messages.remove(messageItem);
                    --i;
                }
            }
        }
    }

    /**
     * Runs on the request executor, not the UI thread; it writes the bitmap as a PNG into the
     * attachment cache folder named by attachment id.
     */
    private void cacheBitmap(final ImageView imageView,
                             final Message.AttachedFile attachedFile, Bitmap bitmap) {
        String cachePath = CacheDirs.buildCachePath(CacheDirs.ATTACHMENT_IMAGES_FOLDER,
                Long.toString(attachedFile.getId()));
        if (cachePath == null) {
            return;
        }
        FileOutputStream outputStream = null;
        File file = new File(cachePath);
        try {
            // Write bytes to file
            if (!file.exists() && file.createNewFile()) {
                // Save new image
                outputStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.close();
                final String fileUri = Uri.fromFile(file).toString();
                // Display goes back to the view's thread, and happens only if the icon's tag still
                // carries this attachment's id, since the row may have been recycled for another
                // message meanwhile.
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Shown only if the row still holds the same attachment
                        Object tag = imageView.getTag();
                        if (tag instanceof Message.AttachedFile
                                && ((Message.AttachedFile) tag).getId() == attachedFile.getId()) {
                            imageLoader.displayImage(fileUri, imageView, cachedImageOptions);
                        }
                    }
                });
            }
        } catch (IOException e) {
            // On a write error the stream is closed here, and no cached image is posted to the
            // view.
            Log.e("MessagesAdapter", "Write cache error: " + e.getMessage());
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException closeError) {
                    Log.e("MessagesAdapter",
                            "Close output stream error: " + closeError.getMessage());
                }
            }
        }
    }

    /**
     * Holds one row's views so getView looks them up only when the row is first inflated.
     */
    class ViewHolder {
        View dateFrame;
        RingTextView dateView;
        RingTextView nameView;
        AvatarView avatar;
        RingTextView messageView;
        RingTextView messageStatus;
        ImageView attachmentIcon;
        View attachmentContainer;
        RingTextView attachmentDescription;
        ImageView saveButton;
    }

    /**
     * Attached only to network loads of uncached image attachments; it hands the loaded bitmap to
     * cacheBitmap so the next bind reads it from disk.
     */
    private class CacheImageListener extends SimpleImageLoadingListener {

        private Message.AttachedFile attachedFile;

        CacheImageListener(Message.AttachedFile attachedFile) {
            this.attachedFile = attachedFile;
        }

        @Override
        public void onLoadingComplete(String imageUri, final View view, final Bitmap loadedImage) {
            // Writing the PNG is moved off the UI thread to the request executor, since this
            // callback runs on the UI thread by default.
            RequestFacade.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // Cache image
                    cacheBitmap((ImageView) view, attachedFile, loadedImage);
                }
            });
        }
    }
}
