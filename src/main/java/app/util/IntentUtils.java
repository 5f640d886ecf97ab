/*
 * Starts screens and outside apps. It picks the home screen by user role, routes launch intents
 * from deep links and notifications to a target screen, broadcasts appointment changes, and builds
 * camera, picker, share and crop intents. Files handed to other apps go through the package's
 * FileProvider authority with URI grants. Outside launches go through startActivitySafely, so a
 * missing handler gives a toast instead of an exception. Cropping ends in request code 69 on both
 * paths, so callers handle the image in one place.
 */
package app.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.api.ApiEndpoints;
import app.cache.CacheDirs;

import com.velnevio.ringmd.application.RingApplication;
import com.velnevio.ringmd.application.SessionManager;
import com.velnevio.ringmd.datamodel.model.user.Patient;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.StaticPageActivity;
import com.velnevio.ringmd.screens.account.ProfileActivity;
import com.velnevio.ringmd.screens.account.SignUpInActivity;
import com.velnevio.ringmd.screens.callrequest.AppointmentsActivity;
import com.velnevio.ringmd.screens.conversation.ConversationDetailActivity;
import com.velnevio.ringmd.screens.conversation.ConversationsActivity;
import com.velnevio.ringmd.screens.doctorslist.ProvidersActivity;
import com.velnevio.ringmd.screens.instantcall.IncomingDirectCallActivity;
import com.velnevio.ringmd.screens.instantcall.InstantCallDoctorActivity;

import java.io.File;

/**
 * Routes between screens and builds the intents the screens hand to other apps.
 */
public class IntentUtils {

    /**
     * An instant doctor lands on the instant calls, every other provider on the appointments,
     * everyone else (patients and guests) on the directory.
     */
    public static Class<? extends Activity> getHomeActivityClass(Context context) {
        User user = SessionManager.getInstance(context).getUser();
        // isInstantDoctor is only reached for a user that Provider.isProvider accepts.
        return !Provider.isProvider(user) ? ProvidersActivity.class
                : user.isInstantDoctor() ? InstantCallDoctorActivity.class : AppointmentsActivity.class;
    }

    public static void startHomeActivity(Activity activity) {
        Intent intent = new Intent(activity, getHomeActivityClass(activity));
        // If the home screen is already in the task, the screens above it are closed rather than a
        // second copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    public static void startSignUp(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, SignUpInActivity.class), requestCode);
    }

    public static void startSignUp(Fragment fragment, int requestCode) {
        // Started through the fragment so that the result comes back to the fragment's own
        // onActivityResult.
        fragment.startActivityForResult(new Intent(fragment.getActivity(), SignUpInActivity.class), requestCode);
    }

    /**
     * Opens the screen a deep link or a notification asks for. Returns false when the intent asks
     * for none, so the caller goes on to the home screen.
     */
    public static boolean handleIncomingIntent(Activity activity, boolean incomingCall, boolean ignoreLoggedEmail) {
        Intent intent = activity.getIntent();
        // Links come first: a data URI is resolved by DeepLinkRouter even when no one is signed
        // in, while the notification extras below need a session.
        if (intent.getData() != null) {
            Intent next = DeepLinkRouter.resolveDeepLink(activity, intent.getData(), ignoreLoggedEmail);
            if (next == null) {
                return false;
            }
            // On hold: the other account is being signed out and the link is replayed after it.
            if (!next.getBooleanExtra("X_IS_HOLD_ON", false)) {
                activity.startActivity(next);
            }
            return true;
        }
        if (!SessionManager.getInstance(activity).isLoggedIn()) {
            return false;
        }
        Class<?> target;
        // A missing X_CONTENT_TYPE reads as 0, which falls to default and returns false.
        switch (intent.getIntExtra("X_CONTENT_TYPE", 0)) {
            case 17:
                target = ConversationsActivity.class;
                break;
            case 26:
                // This value opens the incoming-call screen only when the caller says a call is
                // arriving, and the appointments otherwise.
                target = incomingCall ? IncomingDirectCallActivity.class : AppointmentsActivity.class;
                break;
            case 25:
            case 28:
            case 45:
            case 46:
            case 48:
                target = AppointmentsActivity.class;
                break;
            case 29:
            case 30:
                target = InstantCallDoctorActivity.class;
                break;
            case 35:
            case 36:
            case 37:
                target = ProfileActivity.class;
                break;
            case 47:
                target = StaticPageActivity.class;
                break;
            default:
                return false;
        }
        Intent next = new Intent(activity, target);
        // All extras of the launch intent are passed on, so the target reads the same notification
        // data.
        next.putExtras(intent);
        if (target == StaticPageActivity.class) {
            next.putExtra("X_PAGE_TITLE", activity.getString(R.string.news));
        }
        if (incomingCall) {
            // putExtras copies extras only, so for calls the launch intent's action is carried
            // over as well.
            next.setAction(intent.getAction());
        }
        activity.startActivity(next);
        return true;
    }

    /**
     * Tells the open lists and details that a request changed; the lists reload on any of the
     * state flags, and the details compare the id.
     */
    public static void broadcastAppointmentUpdated(Context context, long requestId) {
        // The id travels as a long and must be read with getLongExtra. All three flags are true on
        // every call, so each list reloads whatever the change was.
        Intent intent = new Intent("com.velnevio.ringmd.ACTION_APPOINTMENT_UPDATED");
        intent.putExtra("X_REQUEST_ID", requestId);
        intent.putExtra("accepted", true);
        intent.putExtra("requested", true);
        intent.putExtra("finished", true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void openConversation(Context context, User user) {
        Intent intent = new Intent(context, ConversationDetailActivity.class);
        intent.putExtra("X_USER", user);
        context.startActivity(intent);
    }

    /**
     * The support account is a conversation opened by its friendly id.
     */
    public static void openSupportChat(Context context) {
        User user = SessionManager.getInstance(context).getUser();
        Intent intent = new Intent(context, ConversationDetailActivity.class);
        // The support account is chosen by whether the current user is a patient.
        intent.putExtra("X_FRIENDLY_ID", RingApplication.getApiInformation().getSupportAccount(Patient.isPatient(user)));
        context.startActivity(intent);
    }

    public static void openUrl(Context context, String url) {
        startActivitySafely(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void dialNumber(Context context, String number) {
        // ACTION_DIAL only fills in the dialler, so the user still places the call and no call
        // permission is needed.
        startActivitySafely(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }

    /**
     * Shares the link to the user's own public profile.
     */
    public static void shareText(Activity activity) {
        User user = SessionManager.getInstance(activity).getUser();
        // Example: a provider with id 42 gets the base URL plus /doctor_profiles/42; every other
        // user gets /patient_profiles/ with their id.
        String link = ApiEndpoints.getBaseUrl() + (Provider.isProvider(user) ? "/doctor_profiles/" : "/patient_profiles/")
                + user.getId();
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, user.getName() + " " + link);
        // A chooser is shown every time, even when a default app for text is set.
        startActivitySafely(activity, Intent.createChooser(send, null));
    }

    public static void startActivitySafely(Context context, Intent intent) {
        try {
            // Starting an activity from a context that is not an activity, such as the
            // application, needs NEW_TASK or the system refuses the launch.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.error_unknown, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Upload and download services run in the foreground from Android 8 on.
     */
    public static void startServiceCompat(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A service started this way has to call startForeground soon after it starts, or the
            // system stops it.
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static Uri getUriForFile(Context context, File file) {
        // The authority is the package name plus .fileprovider, so the manifest's provider must
        // declare that same authority.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    public static Intent createCameraIntent(Context context, File file) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getUriForFile(context, file));
        // The write grant lets the camera app store the photo at the FileProvider URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    public static Intent createImagePickIntent() {
        return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
    }

    public static Intent createPdfPickIntent() {
        return new Intent(Intent.ACTION_GET_CONTENT).setType("application/pdf");
    }

    /**
     * Starts a square crop of the image for request code 69 and returns the path the cropped
     * image will be written to. Without a crop app the image is used as it is: request code 69
     * reports it as cropped.
     */
    public static String cropImageFromFile(Activity activity, String path) {
        // createCropIntent returns null both when no crop app exists and when no output path could
        // be made. In either case the original file is reported as the result.
        Intent crop = createCropIntent(activity, path);
        if (crop == null) {
            try {
                // A one-shot pending result delivers RESULT_OK with request code 69 to this
                // activity's onActivityResult later, the way a crop app would.
                activity.createPendingResult(69, new Intent(), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE)
                        .send(Activity.RESULT_OK);
            } catch (PendingIntent.CanceledException e) {
                // the screen is gone: nothing waits for the image
            }
            return path;
        }
        activity.startActivityForResult(crop, 69);
        // The caller gets the path the crop app will write to, stored on the intent by
        // createCropIntent.
        return crop.getStringExtra("X_OUTPUT_PATH");
    }

    public static String cropImageFromFile(Fragment fragment, String path) {
        Intent crop = createCropIntent(fragment.getActivity(), path);
        if (crop == null) {
            // The fragment's onActivityResult runs directly, with null data, before this method
            // returns its path. The activity variant delivers its result later instead.
            fragment.onActivityResult(69, Activity.RESULT_OK, null);
            return path;
        }
        fragment.startActivityForResult(crop, 69);
        return crop.getStringExtra("X_OUTPUT_PATH");
    }

    private static Intent createCropIntent(Context context, String path) {
        // A null output path from CacheDirs makes createCropIntent return null further down.
        String output = CacheDirs.createImagePath(null);
        Intent crop = new Intent("com.android.camera.action.CROP");
        // The source goes out as a FileProvider URI with read and write grants, because the crop
        // app runs in another process.
        crop.setDataAndType(getUriForFile(context, new File(path)), "image/*");
        crop.putExtra("crop", "true");
        crop.putExtra("aspectX", 1);
        crop.putExtra("aspectY", 1);
        crop.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // resolveActivity gives null when no installed app handles the crop action.
        if (output == null || crop.resolveActivity(context.getPackageManager()) == null) {
            return null;
        }
        crop.putExtra(MediaStore.EXTRA_OUTPUT, getUriForFile(context, new File(output)));
        // Kept on the intent so that the callers can read back the plain path the crop app writes
        // to.
        crop.putExtra("X_OUTPUT_PATH", output);
        return crop;
    }
}
