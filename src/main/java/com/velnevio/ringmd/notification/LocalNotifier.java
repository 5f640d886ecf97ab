/*
 * Turns each incoming RingNotification into a system notification on the main channel, or, for
 * call events, into an immediate activity launch. NotificationHandler.deliver creates one instance
 * and calls showNotification. The constructor registers the channel and preloads the large icon.
 * showNotification picks a request code, title, text and intent extras from the notification's
 * type, and for other types it reads per-type counters from AppCache to choose between a single
 * notification, a stacked inbox and a count summary. markRead cancels posted notifications through
 * NotificationService, using the same numeric codes that showNotification uses as notification
 * ids.
 */
package com.velnevio.ringmd.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import app.api.NotificationService;
import app.cache.AppCache;
import app.util.DateTimeUtils;
import app.util.HtmlUtils;
import app.util.ResourceHelper;
import app.util.ViewUtils;

import com.velnevio.ringmd.application.SessionManager;
import com.velnevio.ringmd.datamodel.model.RingNotification;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.MainActivity;
import com.velnevio.ringmd.screens.conversation.VideoCallActivity;
import com.velnevio.ringmd.screens.instantcall.IncomingDirectCallActivity;
import com.velnevio.ringmd.screens.instantcall.InstantCallCallerActivity;
import com.velnevio.ringmd.screens.payment.TransactionResultActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.Date;
import java.util.List;

public class LocalNotifier extends NotificationHandler {
    private AppCache store;
    private NotificationManager notificationManager;
    private Bitmap largeIcon;

    /**
     * The constructor is package-private, so instances come from NotificationHandler.deliver.
     * loadImageSync blocks the calling thread until the 128x128 icon is decoded. createChannel
     * runs again on every construction, and the platform allows registering an existing channel id
     * again.
     */
    LocalNotifier(Context context) {
        super(context);
        store = AppCache.getInstance(context);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        largeIcon = ImageLoader.getInstance().loadImageSync("drawable://2131231121", new ImageSize(128, 128));
        createChannel(context);
    }

    /**
     * This is public and static so the channel can be registered without an instance. The id
     * main_channel_id must match the one given to NotificationCompat.Builder in showNotification;
     * on API 26+ a notification posted to an unregistered channel is not shown.
     */
    public static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The importance given here is replaced by IMPORTANCE_HIGH before registration, so the
            // channel is created with high importance.
            NotificationChannel channel = new NotificationChannel("main_channel_id", "Main Channel", importance);
            channel.setDescription("Acmed main channel");

            Resources res = context.getResources();
            channel.setSound(new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                            .authority(res.getResourcePackageName(R.raw.notification))
                            .appendPath(res.getResourceTypeName(R.raw.notification))
                            .appendPath(res.getResourceEntryName(R.raw.notification)).build(),
                    Notification.AUDIO_ATTRIBUTES_DEFAULT);

            // Despite its name, elevation holds the primary colour as an ARGB int, used as the LED
            // colour.
            int elevation = ResourceHelper.getColorCompat(res, R.color.primary);
            channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(elevation);
            channel.enableVibration(true);
            channel.setVibrationPattern(ViewUtils.vibratePattern);
            channel.setShowBadge(true);

            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    protected void release() {
    }

    /**
     * A chain of tests on the type fills one builder and one intent. Three call branches start an
     * activity and return before anything is posted. The others fall through to a shared tail that
     * sets text, title, style and the pending intent, then posts under requestCode. Because
     * requestCode is also the notification id, a new notification with the same code replaces the
     * shown one; video calls are the exception, since they are also tagged by object id.
     */
    protected void showNotification(RingNotification notification) {
        Context context = getContext();
        // MainActivity is the default target, and the X_CONTENT_TYPE extra tells it which section
        // to open. Some branches switch the intent's class or replace the intent entirely.
        Intent intent = new Intent(getContext(), MainActivity.class);
        NotificationCompat.Style style = new NotificationCompat.BigTextStyle();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext(), "main_channel_id");
        builder.setSmallIcon(R.drawable.logo_white);
        builder.setLargeIcon(largeIcon);
        Resources res = context.getResources();
        // Sound, lights and vibration set on the builder apply below API 26; from API 26 the
        // channel's own settings from createChannel govern instead.
        builder.setSound(new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(res.getResourcePackageName(R.raw.notification))
                .appendPath(res.getResourceTypeName(R.raw.notification))
                .appendPath(res.getResourceEntryName(R.raw.notification)).build());
        int elevation = ResourceHelper.getColorCompat(res, R.color.primary);
        // The LED blinks in the primary colour, 400 ms on and 4000 ms off.
        builder.setLights(elevation, 400, 4000);
        builder.setVibrate(ViewUtils.vibratePattern);
        builder.setAutoCancel(true);
        builder.setShowWhen(true);
        builder.setWhen(notification.getTime());
        StringBuilder contentText = new StringBuilder();
        String title = null;
        // Serves as both the PendingIntent request code and the notification id; it stays 0 for
        // any type that no branch sets.
        int requestCode = 0;
        // Instant-call notifications open their screen directly instead of through a back stack
        boolean useTaskStack = true;

        long notificationId = notification.getObjectId();
        String type = notification.getType();

        // Used only to tell providers apart in the two call branches.
        User currentUser = AppCache.getInstance(context).getCurrentUser();

        SessionManager sessionManager = SessionManager.getInstance(context);
        // Referral puts no extras on the intent. Its code 48 is also chosen below for request
        // notifications that carry a referral id, so the two kinds replace each other's
        // notification.
        if ("referral".equals(type)) {
            requestCode = 48;
            contentText.append(notification.getContent());
            title = notification.getTitle();
            if (TextUtils.isEmpty(title)) {
                title = context.getString(R.string.referral);
            }
        } else if ("news".equals(type)) {
            requestCode = 47;
            intent.putExtra("X_CONTENT_TYPE", requestCode);
            intent.putExtra("X_PAGE_URL", notification.getUrl());
            contentText.append(notification.getContent());
            title = notification.getTitle();
            if (TextUtils.isEmpty(title)) {
                title = context.getString(R.string.news);
            }
        } else if ("OrderBalanceCredit".equals(type)) {
            requestCode = 35;
            intent.putExtra("X_CONTENT_TYPE", requestCode);
            contentText.append(notification.getContent());
            title = notification.getTitle();
            if (TextUtils.isEmpty(title)) {
                title = context.getString(R.string.balance);
            }
        } else if ("LineItemBalanceCredit".equals(type)) {
            requestCode = 37;
            intent.putExtra("X_CONTENT_TYPE", requestCode);
            contentText.append(notification.getContent());
            title = notification.getTitle();
            if (TextUtils.isEmpty(title)) {
                title = context.getString(R.string.balance);
            }
        } else if ("user_changed".equals(type) && "balance".equals(notification.getSubType())) {
            requestCode = 36;
            intent.putExtra("X_CONTENT_TYPE", requestCode);
            contentText.append(notification.getContent());
            title = notification.getTitle();
            if (TextUtils.isEmpty(title)) {
                title = context.getString(R.string.balance);
            }
        } else if ("video_call".equals(type)) {
            requestCode = 26;
            intent.putExtra("X_CONTENT_TYPE", requestCode);
            intent.putExtra("X_VIDEO_CALL_ID", notificationId);
            intent.putExtra("X_REQUEST_ID", notification.getSubObjectId());
            intent.putExtra("X_APPOINTMENT_ID", notification.getAppointmentId());
            intent.putExtra("X_SESSION_TYPE", notification.getSubType());
            intent.putExtra("X_USER", notification.getUser());
            intent.putExtra("X_TIME", DateTimeUtils.getDateTimeFormat().format(new Date()));
            String topActivity = sessionManager.getActivityName();
            if (VideoCallActivity.class.getName().equals(topActivity)
                    || IncomingDirectCallActivity.class.getName().equals(topActivity)
                    || Provider.isProvider(currentUser)) {
                contentText.append(notification.getContent());
                title = notification.getTitle();
            } else {
                // In the foreground, the extras are copied into an IncomingDirectCallActivity
                // intent with SINGLE_TOP, so an instance already on top receives it. In the
                // background, the MainActivity intent is launched with the incoming-call action
                // instead.
                if (sessionManager.isInForeground()) {
                    Intent directIntent = new Intent(context, IncomingDirectCallActivity.class);
                    directIntent.putExtras(intent);
                    directIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent = directIntent;
                }
                intent.setAction("com.velnevio.ringmd.ACTION_INCOMING_CALL");
                intent.putExtra("X_SCREEN_ON", ViewUtils.isScreenOn(context));
                // NEW_TASK is required because startActivity is called from a Context that need
                // not be an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return;
            }
        } else if ("new_instant_call".equals(type)) {
            // Providers get MainActivity launched immediately with content type 29. Everyone else
            // gets a notification that opens TransactionResultActivity when that screen is on top,
            // and InstantCallCallerActivity otherwise.
            if (Provider.isProvider(currentUser)) {
                intent.putExtra("X_CONTENT_TYPE", 29);
                intent.setAction("com.velnevio.ringmd.ACTION_INCOMING_CALL");
                intent.putExtra("X_SCREEN_ON", ViewUtils.isScreenOn(context));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return;
            }
            requestCode = 29;
            String topActivity = sessionManager.getActivityName();
            if (TransactionResultActivity.class.getName().equals(topActivity)) {
                intent.setClass(getContext(), TransactionResultActivity.class);
            } else {
                intent.setClass(getContext(), InstantCallCallerActivity.class);
            }
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            contentText.append(notification.getContent());
            title = notification.getTitle();
            // With no task stack, the tail builds the pending intent with
            // PendingIntent.getActivity and request code 0, while the notification id stays 29.
            useTaskStack = false;
        } else if ("targeted_call_request_started".equals(type) || "doctor_targeted_call_request_started".equals(type)) {
            // Both targeted-call types are launched directly with content type 30 for every user
            // that reaches here; no notification is posted.
            intent.putExtra("X_CONTENT_TYPE", 30);
            intent.setAction("com.velnevio.ringmd.ACTION_INCOMING_CALL");
            intent.putExtra("X_SCREEN_ON", ViewUtils.isScreenOn(context));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return;
        } else {
            // Both counters are shifted down by one. If they match at 0, the notification is shown
            // alone. If they match at a higher value, the stored list is stacked. If they differ,
            // a count summary is shown. For example, 3 from getIdFor(type) and 2 from
            // getIdFor(type, id) give 2 and 1, so a message summary reads with count 3 and badge
            // number 2.
            int lastNotificationCount = store.getIdFor(type);
            int currentNotificationCount = store.getIdFor(type, notificationId);
            int lastNotificationReport = lastNotificationCount - 1;
            int currentNotificationReport = currentNotificationCount - 1;
            intent.putExtra("X_USER", notification.getUser());
            // notification.getUser() must be non-null for every type that reaches this branch,
            // since its id is read unconditionally.
            intent.putExtra("X_USER_ID", notification.getUser().getId());
            requestCode = 25;
            if (currentNotificationReport == lastNotificationReport) {
                if (currentNotificationReport == 0) {
                    contentText.append(notification.getContent());
                    builder.setNumber(1);
                    title = notification.getTitle();
                    if ("message".equals(type)) {
                        requestCode = 17;
                        intent.putExtra("X_CONTENT_TYPE", 17);
                        intent.putExtra("X_CONVERSATION_ID", notificationId);
                    } else if ("request".equals(type)) {
                        // Checks run in priority order. With both mcId and prescriptionId
                        // positive, the code is 45; with none positive, it stays 25.
                        if (notification.getMcId() > 0) {
                            requestCode = 45;
                        } else if (notification.getPrescriptionId() > 0) {
                            requestCode = 46;
                        } else if (notification.getReferralId() > 0) {
                            requestCode = 48;
                        }
                        intent.putExtra("X_CONTENT_TYPE", requestCode);
                        intent.putExtra("X_REQUEST_ID", notificationId);
                        intent.putExtra("X_APPOINTMENT_ID", notification.getAppointmentId());
                        intent.putExtra("X_SESSION_TYPE", notification.getSubType());
                    } else {
                        // Types other than message and request post under id 0 with the default
                        // MainActivity intent.
                        requestCode = 0;
                    }
                } else {
                    // The first stored entry is dropped. For messages, the next entry becomes the
                    // second inbox line, and "..." is added when more than one entry remains.
                    List<RingNotification> otherNotifications = store.getNotifications(type);
                    boolean empty = otherNotifications.isEmpty();
                    if (!empty) {
                        otherNotifications.remove(0);
                    }
                    if ("message".equals(type)) {
                        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                        contentText.append(notification.getContent());
                        inboxStyle.addLine(notification.getContent());
                        if (!empty) {
                            inboxStyle.addLine(otherNotifications.get(0).getContent());
                            if (otherNotifications.size() > 1) {
                                inboxStyle.addLine("...");
                            }
                        }
                        title = notification.getUser().getName();
                        // This number is overwritten after the branch by the remaining list size
                        // plus one.
                        builder.setNumber(lastNotificationReport + 1);
                        inboxStyle.setBigContentTitle(title);

                        intent.putExtra("X_CONTENT_TYPE", 17);
                        intent.putExtra("X_CONVERSATION_ID", notificationId);
                        style = inboxStyle;
                        requestCode = 17;
                    } else if ("request".equals(type)) {
                        contentText.append(notification.getContent());
                        title = notification.getTitle();
                        builder.setNumber(lastNotificationReport + 1);
                        if (notification.getMcId() > 0) {
                            requestCode = 45;
                        } else if (notification.getPrescriptionId() > 0) {
                            requestCode = 46;
                        }
                        intent.putExtra("X_CONTENT_TYPE", requestCode);
                        intent.putExtra("X_REQUEST_ID", notificationId);
                    } else {
                        // Types other than message and request get no title, so only the content
                        // text set for them is shown.
                        title = null;
                        requestCode = 0;
                    }
                    // Example: three stored notifications leave two after the removal, so the
                    // badge number is 3.
                    builder.setNumber(otherNotifications.size() + 1);
                }
            } else {
                // Message summaries keep code 17, but request summaries keep code 25 while sending
                // content type 28, so MainActivity opens the appointments section.
                if ("message".equals(type)) {
                    title = context.getString(R.string.notify_new_messages, lastNotificationReport + 1);
                    contentText.append(context.getString(R.string.go_to_inbox));
                    intent.putExtra("X_CONTENT_TYPE", 17);
                    requestCode = 17;
                } else if ("request".equals(type)) {
                    title = context.getString(R.string.notify_new_requests, lastNotificationReport + 1);
                    contentText.append(context.getString(R.string.drawer_appointments));
                    intent.putExtra("X_CONTENT_TYPE", 28);
                } else {
                    title = null;
                    requestCode = 0;
                }
                builder.setNumber(currentNotificationReport + 1);
                builder.setLargeIcon(largeIcon);
            }
        }
        // Every posted notification is marked as the summary of the same group.
        builder.setGroup("group_key_notification");

        builder.setContentText(contentText);
        // The title is set only when HtmlUtils.equalsIgnoreCaseOrBothEmpty reports it differs from the body, so
        // identical text is not shown twice.
        if (!HtmlUtils.equalsIgnoreCaseOrBothEmpty(title, contentText.toString())) {
            builder.setContentTitle(title);
        }
        builder.setTicker(contentText);
        builder.setGroupSummary(true);
        builder.setStyle(style);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        PendingIntent resultPendingIntent;
        // TaskStackBuilder.getPendingIntent uses requestCode as the request code. Intents with the
        // same code and equal filters share one PendingIntent, whose extras FLAG_UPDATE_CURRENT
        // replaces.
        if (useTaskStack) {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(intent);
            if (requestCode == 26) {
                // Intent.filterEquals compares categories, so adding the call id as a category
                // keeps pending intents for different video calls under code 26 from merging.
                intent.addCategory("com.velnevio.ringmd.request.CATEGORY_" + notificationId);
            }
            resultPendingIntent = stackBuilder.getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            resultPendingIntent = PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        builder.setContentIntent(resultPendingIntent);
        if (requestCode == 26) {
            // Tagging by the call id lets several video-call notifications coexist under the same
            // id 26.
            notificationManager.notify(Long.toString(notificationId), requestCode, builder.build());
        } else {
            notificationManager.notify(requestCode, builder.build());
        }
    }

    @Override
    protected void markRead(RingNotification notification) {
        String type = notification.getType();
        switch (type) {
            case "conversation_read":
                long conversationId = notification.getObjectId();
                NotificationService.cancelNotification(17, conversationId);
                NotificationService.removeNotification(17, conversationId);
                break;
            case "conversation_read_all":
                NotificationService.cancelNotification(17, -1);
                NotificationService.removeNotification(17, -1);
                break;
            case "notification_read":
                // This event carries the notification's own id, which is the key into the cache,
                // while conversation_read uses the object id.
                long notificationId = notification.getId();
                RingNotification removed = store.getNotification(notificationId);
                // If the id is not in the cache, no type-specific cancel happens, but the entry
                // under code 28 is still removed.
                if (removed != null) {
                    String removedType = removed.getType();
                    switch (removedType) {
                        case "message":
                            NotificationService.cancelNotification(17, removed.getObjectId());
                            break;
                        case "request":
                            NotificationService.cancelNotification(25, removed.getObjectId());
                            break;
                        case "video_call":
                            NotificationService.cancelNotification(26, removed.getObjectId());
                            break;
                        case "OrderBalanceCredit":
                            NotificationService.cancelNotification(35, removed.getObjectId());
                            break;
                        case "LineItemBalanceCredit":
                            NotificationService.cancelNotification(37, removed.getObjectId());
                            break;
                        case "user_changed":
                            if ("balance".equals(notification.getSubType())) {
                                NotificationService.cancelNotification(36, removed.getObjectId());
                            }
                            break;
                    }
                }
                NotificationService.removeNotification(28, notificationId);
                break;
            case "notification_read_all":
                NotificationService.cancelNotification(28, -1);
                NotificationService.cancelNotification(25, -1);
                NotificationService.cancelNotification(26, -1);
                NotificationService.cancelNotification(35, -1);
                NotificationService.cancelNotification(37, -1);
                NotificationService.cancelNotification(36, -1);
                NotificationService.removeNotification(28, -1);
                Intent intent = new Intent("");
                intent.putExtra("user", new Provider());
                break;
        }
    }
}
