/*
 * Routes each parsed RingNotification by its type. Some types only update AppCache and refresh
 * flags, some are also registered with NotificationService, and the ones that should alert the
 * user go through deliver to a single LocalNotifier. deliver creates that notifier on first use
 * and releaseAll releases it and empties the static list, so read events arriving while the list
 * is empty reach no handler. Messages and video calls whose object id matches the screen
 * SessionManager reports on top are not delivered.
 */
package com.velnevio.ringmd.notification;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.api.NotificationService;
import app.cache.AppCache;
import app.util.IntentUtils;
import app.util.ViewUtils;

import com.velnevio.ringmd.application.SessionManager;
import com.velnevio.ringmd.datamodel.model.RingNotification;
import com.velnevio.ringmd.datamodel.model.user.Patient;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.screens.callrequest.PatientApptDetailActivity;
import com.velnevio.ringmd.screens.conversation.ConversationDetailActivity;
import com.velnevio.ringmd.screens.conversation.VideoCallActivity;
import com.velnevio.ringmd.screens.patientprofile.PatientProfileActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class NotificationHandler {
    /**
     * Shared by every caller of the static methods; deliver and releaseAll change it under the
     * class lock.
     */
    private static final List<NotificationHandler> handlers = new ArrayList<>();
    private Context context;

    NotificationHandler(Context context) {
        this.context = context;
    }

    /**
     * Scans the list for a LocalNotifier and creates one only when none is present. The context
     * from the first call is kept until releaseAll, and contexts passed later are ignored.
     */
    private static synchronized void deliver(Context context, RingNotification notification) {
        LocalNotifier localNotifier = null;
        for (NotificationHandler notificationHandler : handlers) {
            if (notificationHandler instanceof LocalNotifier) {
                localNotifier = (LocalNotifier) notificationHandler;
            }
        }
        if (localNotifier == null) {
            localNotifier = new LocalNotifier(context);
            handlers.add(localNotifier);
        }
        localNotifier.showNotification(notification);
    }

    /**
     * Called from the messaging service's onDestroy; the next deliver builds a fresh
     * LocalNotifier.
     */
    static synchronized void releaseAll() {
        for (NotificationHandler handler : handlers) {
            handler.release();
        }
        handlers.clear();
    }

    public Context getContext() {
        return context;
    }

    // Maps a notification type to its content-type code, 0 if it has none
    private static int typeToCode(String type){
        int notificationType;
        switch (type) {
            case "video_call":
                notificationType = 26;
                break;
            case "message":
                notificationType = 17;
                break;
            case "request":
                notificationType = 25;
                break;
            case "OrderBalanceCredit":
                notificationType = 35;
                break;
            case "LineItemBalanceCredit":
                notificationType = 37;
                break;
            case "user_changed":
                notificationType = 36;
                break;
            case "news":
                notificationType = 47;
                break;
            case "notification":
                notificationType = 28;
                break;
            default:
                notificationType = 0;
        }
        return notificationType;
    }

    // Maps a content-type code back to its notification type, null if unknown
    public static String codeToType(int code) {
        String type;
        switch (code) {
            case 25:
                type = "request";
                break;
            case 26:
                type = "video_call";
                break;
            case 35:
                type = "OrderBalanceCredit";
                break;
            case 37:
                type = "LineItemBalanceCredit";
                break;
            case 36:
                type = "user_changed";
                break;
            case 17:
                type = "message";
                break;
            case 47:
                type = "news";
                break;
            case 28:
                type = "notification";
                break;
            default:
                type = null;
        }
        return type;
    }

    /**
     * Events named user_join_call are only broadcast locally and never reach the type switch,
     * whatever their type.
     */
    public static void handle(Context context, RingNotification notification) {
        if("user_join_call".equalsIgnoreCase(notification.getEvent())){
            Intent broadcast = new Intent("com.velnevio.ringmd.ACTION_USER_JOIN_CALL");
            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
            return;
        }

        SessionManager sessionManager = SessionManager.getInstance(context);
        String topActivity = sessionManager.getActivityName();
        Object extra = sessionManager.getActivityExtra();
        AppCache store = AppCache.getInstance(context);
        long id = notification.getObjectId();
        // Computed once before the switch. Types without a mapping, such as
        // doctor_profile_changed, get 0.
        final int notificationType = typeToCode(notification.getType());

        switch (notification.getType()) {
            case "user_changed":
            case "doctor_profile_changed":
                // Only a balance change is stored, registered and shown. Every user or doctor
                // profile change marks refresh key 1 and may switch the language.
                if("user_changed".equals(notification.getType()) && "balance".equals(notification.getSubType())){
                    store.saveNotification(notification);
                    NotificationService.addNotificationId(notificationType, notification.getId());
                    deliver(context, notification);
                }

                store.markRefreshed(1);
                if ("current_language".equals(notification.getSubType())) {
                    String currentLanguage = notification.getContent();
                    // The pushed language string is mapped to a supported code before it is saved;
                    // a null or empty value leaves the language unchanged.
                    if (currentLanguage != null && !currentLanguage.isEmpty()) {
                        String languageCode = ViewUtils.toSupportedLanguageCode(context, currentLanguage);
                        store.setLanguage(languageCode);
                    }
                }
                break;
            case "news":
            case "referral":
                deliver(context, notification);
                break;
            case "notification_read":
            case "notification_read_all":
                // Read events are passed to every registered handler, which in practice means the
                // one LocalNotifier.
                for (NotificationHandler handler : handlers) {
                    handler.markRead(notification);
                }
                break;
            case "conversation_read":
            case "conversation_read_all":
                for (NotificationHandler handler : handlers) {
                    handler.markRead(notification);
                }
                break;
            case "message":
                store.saveNotification(notification);
                store.markRefreshed(notificationType);
                // The message is still stored and its section refreshed. Only the alert is skipped
                // when that conversation is open, and the activity extra is then expected to be a
                // Long holding its id.
                if (ConversationDetailActivity.class.getName().equals(topActivity)
                        && id == (long) extra) {
                    break;
                }
                deliver(context, notification);
                // Messages register the object id, while the other types here register
                // notification.getId().
                NotificationService.addNotificationId(notificationType, id);
                break;
            case "video_call": {
                // The id is registered before the suppression check, so it is recorded even when
                // the call's own screen is on top.
                NotificationService.addNotificationId(notificationType, notification.getId());
                if (VideoCallActivity.class.getName().equals(topActivity)
                        && id == (long) extra) {
                    break;
                }
                deliver(context, notification);
                break;
            }
            case "new_instant_call":
                // Doctors are alerted only in the background, patients at any time, and other
                // users never.
                if((!sessionManager.isInForeground()&& Provider.isDoctor(sessionManager.getUser()))
                ||  Patient.isPatient(sessionManager.getUser())) {
                    deliver(context, notification);
                }
                break;
            case "targeted_call_request_started":
            case "doctor_targeted_call_request_started":
                if(!sessionManager.isInForeground()&&Provider.isProvider(sessionManager.getUser())) {
                    deliver(context, notification);
                }
                break;
            case "OrderBalanceCredit":
            case "LineItemBalanceCredit": {
                // Balance credits are stored and refreshed but not shown; a balance notification
                // appears only through the user_changed path.
                store.saveNotification(notification);
                NotificationService.addNotificationId(notificationType, notification.getId());
                store.markRefreshed(1);
                break;
            }
            case "request":
                // Besides storing the notification, a request broadcasts the appointment update
                // and marks three refresh keys before it is delivered.
                IntentUtils.broadcastAppointmentUpdated(context, notification.getObjectId());
                store.saveNotification(notification);
                NotificationService.addNotificationId(notificationType, notification.getId());
                store.markRefreshed(31);
                store.markRefreshed(15);
                store.markRefreshed(32);

                if(PatientProfileActivity.class.getName().equals(topActivity)
                        && PatientApptDetailActivity.class.getName().equals(topActivity)){
                    if(id == (long) extra){
                        break;
                    }
                }
                deliver(context, notification);
                break;
        }


    }

    protected abstract void markRead(RingNotification notification);

    protected abstract void release();
}
