/*
 * Shows the signed-in user's profile screen, with the avatar, the name, a settings list that
 * depends on the user's role and, for patients, a balance row. onCreateView reads the user from
 * SessionManager and inflates either the patient or the provider settings rows. It then calls
 * refreshProfile, and it may open a sub-screen at once if the host activity's X_CONTENT_TYPE extra
 * asks for one. A local broadcast later re-reads the user and refreshes the screen again. Tapping
 * the avatar starts a photo chain that runs through onActivityResult: camera or gallery, then
 * crop, then an upload started on UploadService, with photoPath carrying the file from one step to
 * the next.
 */
package com.velnevio.ringmd.screens.account;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.NetworkMonitor;
import app.util.AnalyticsTracker;
import app.util.ViewUtils;
import app.util.FileUtils;
import app.util.IntentUtils;
import app.cache.CacheDirs;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import com.velnevio.ringmd.application.SessionManager;
import com.velnevio.ringmd.customview.AvatarView;
import com.velnevio.ringmd.customview.RingIconDrawable;
import com.velnevio.ringmd.customview.RingTextView;
import com.velnevio.ringmd.datamodel.model.doctor.VerificationDocuments;
import com.velnevio.ringmd.datamodel.model.user.Patient;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.SettingsActivity;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.base.BaseRingDialog;
import com.velnevio.ringmd.screens.base.BaseFragment;
import com.velnevio.ringmd.screens.conversation.ConsultationReportsActivity;
import com.velnevio.ringmd.screens.doctorprofile.BalanceHistoriesActivity;
import com.velnevio.ringmd.screens.doctorprofile.EditDoctorProfileActivity;
import com.velnevio.ringmd.screens.doctorprofile.FinancialDetailsActivity;
import com.velnevio.ringmd.screens.doctorprofile.ManagePackagesActivity;
import com.velnevio.ringmd.screens.doctorprofile.ManageSessionActivity;
import com.velnevio.ringmd.screens.patientprofile.HealthProfileActivity;
import com.velnevio.ringmd.screens.patientprofile.ManagePaymentsActivity;
import com.velnevio.ringmd.screens.patientprofile.PaymentHistoryActivity;
import com.velnevio.ringmd.service.UploadService;

import java.io.File;
import java.util.HashMap;

public class ProfileFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Request codes matched in onActivityResult. TAKE_PHOTO and PICK_IMAGE are passed to
     * startActivityForResult in this class, while REQ_CROP_IMAGE is only matched here and never
     * started here.
     */
    private static final int REQ_TAKE_PHOTO = 70;
    private static final int REQ_PICK_IMAGE = 71;
    private static final int REQ_CROP_IMAGE = 69;

    private View rootView;
    public AvatarView avatarView;
    private ProgressBar progressBar;
    private TextView nameText;
    /**
     * Holds the file path shared by the photo steps. It is first a fresh cache path reserved
     * before the camera or gallery opens, then the copied gallery file, then whatever path
     * cropImageFromFile returns. It is set to null when any step comes back cancelled.
     */
    private String photoPath;
    /**
     * Set only when the avatar was shown from the image loader's disk cache. This limits that
     * cache shortcut to the first refresh that finds a cached file.
     */
    private String avatarUrl;
    private SessionManager sessionManager;
    private LocalBroadcastManager broadcastManager;
    /**
     * Limits the missing-documents dialog to one showing per fragment instance, even when later
     * broadcasts refresh the profile again.
     */
    private boolean missingDocumentsShown = false;
    private User user;

    /**
     * Shows the progress bar while the avatar downloads and hides it on success or failure.
     * progressBar is bound in onCreateView before refreshProfile can start a load.
     */
    private final SimpleImageLoadingListener imageLoadingListener = new SimpleImageLoadingListener() {
        @Override
        public void onLoadingStarted(String s, View view) {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
            progressBar.setVisibility(View.GONE);
        }
    };

    /**
     * Registered in onCreateView for ACTION_USER_INFO_UPDATED. It replaces the cached user with
     * the session's current one before redrawing, so the screen never shows stale fields.
     */
    private final BroadcastReceiver userInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            user = sessionManager.getUser();
            refreshProfile();
        }
    };

    /**
     * Opens SelectPhotoDialog. Both choices first reserve an image path in the cache directory,
     * which gives the camera a file to write into and gives the later steps a path. If no path can
     * be created, the user only sees an error toast.
     */
    private final View.OnClickListener photoPickerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SelectPhotoDialog dlg = new SelectPhotoDialog();
            dlg.setListener(new SelectPhotoDialog.PhotoSelectListener() {
                @Override
                public void onCameraSelected() {
                    photoPath = CacheDirs.createImagePath(null);
                    if (photoPath != null) {
                        launchCamera();
                    } else {
                        Toast.makeText(getActivity(), R.string.error_file_created_local, Toast.LENGTH_LONG)
                             .show();
                    }
                }

                @Override
                public void onGallerySelected() {
                    photoPath = CacheDirs.createImagePath(null);
                    if (photoPath != null) {
                        pickImageFromGallery();
                    } else {
                        Toast.makeText(getActivity(), R.string.error_file_created_local, Toast.LENGTH_LONG)
                             .show();
                    }
                }
            });
            // Uses the child fragment manager, so the dialog belongs to this fragment rather than
            // to the host activity.
            dlg.showAllowingStateLoss(getChildFragmentManager(), "select_photo_dlg");
        }
    };

    private void openPaymentHistory() {
        Intent intent = new Intent(getActivity(), PaymentHistoryActivity.class);
        startActivity(intent);
    }

    private final View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            IntentUtils.shareText(getActivity());
        }
    };

    private void openManagePayments() {
        Intent intent = new Intent(getActivity(), ManagePaymentsActivity.class);
        startActivity(intent);
    }

    private void openSettings() {
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        startActivity(intent);

        // The analytics event name depends on the role, and both events carry Page=Settings.
        if (Provider.isProvider(user)) {
            HashMap<String, String> params = AnalyticsTracker.newParamMap();
            params.put("Page", "Settings");
            AnalyticsTracker.logEventWithParams("Open Provider Page", params);
        } else {
            HashMap<String, String> params = AnalyticsTracker.newParamMap();
            params.put("Page", "Settings");
            AnalyticsTracker.logEventWithParams("Open Patient Page", params);
        }
    }

    /**
     * Redraws the screen from the current user field. Providers may get the missing-documents
     * dialog, other users get the balance row, and every user gets the avatar and name.
     */
    private void refreshProfile() {
        if (!stillShowing()) {
            return;
        }

        if (Provider.isProvider(user)) {
            if (!missingDocumentsShown) {
                String missingFields = buildMissingDocumentsList();
                if (!TextUtils.isEmpty(missingFields)) {
                    showMissingDocumentsDialog(missingFields);
                }
            }
        } else {
            TextView balanceTitleTxt = (TextView) rootView.findViewById(R.id.balance_title_txt);
            TextView balanceValueTxt = (TextView) rootView.findViewById(R.id.balance_value_txt);

            // The balance is shown only when its text is non-empty and its amount is positive. For
            // example, an amount of 0 or an empty balance string makes the row read as manage
            // payments and hides the value.
            if (TextUtils.isEmpty(user.getBalance()) || user.getBalanceAmount() <= 0) {
                balanceTitleTxt.setText(R.string.manage_payments);
                balanceValueTxt.setVisibility(View.GONE);
            } else {
                balanceTitleTxt.setText(R.string.balance);
                balanceValueTxt.setText(user.getBalance());
                balanceValueTxt.setVisibility(View.VISIBLE);
            }
        }

        ImageLoader imageLoader = ImageLoader.getInstance();
        DisplayImageOptions options = ViewUtils.getFadeDisplayOptions();

        // The avatar view is filled from the user first, so a cached file or a download below can
        // then replace that image.
        avatarView.setAvatar(user);

        // On a refresh where no cached avatar has been shown yet, if the avatar URL already has a
        // file in the image loader's disk cache, that file is shown at once instead of waiting for
        // the network.
        if (avatarUrl == null && user.getAvatar() != null) {
            File file = imageLoader.getDiskCache()
                                   .get(user.getAvatar());
            if (file != null) {
                avatarView.setImageURI(Uri.fromFile(file));
                avatarUrl = user.getAvatar();
            }
        }

        // Picks the large avatar when NetworkMonitor reports a quality above 0 and the regular
        // avatar otherwise. Only http or https URLs pass URLUtil.isNetworkUrl, so a null or local
        // value leaves the current image in place.
        String imageUrl = NetworkMonitor.getNetworkQuality() > 0 ? user.getLargeAvatar() : user.getAvatar();
        if (URLUtil.isNetworkUrl(imageUrl)) {
            imageLoader.displayImage(imageUrl, avatarView, options, imageLoadingListener, null);
        }

        nameText.setText(user.getName());
    }

    /**
     * Builds the lowercase list of what a provider still lacks, joined with ", " and the localized
     * "and" string. For example, with no avatar, no passport and no license it gives picture + ",
     * " + identification card + and + practice license. With no avatar but both documents it gives
     * only the picture. A null documents object means only the avatar is checked. An empty result
     * means nothing is missing and no dialog appears.
     */
    private String buildMissingDocumentsList() {
        // Only called after Provider.isProvider(user) passes in refreshProfile.
        Provider provider = (Provider) user;
        StringBuilder missingDocumentsBuilder = new StringBuilder();
        if (TextUtils.isEmpty(provider.getAvatar())) {
            missingDocumentsBuilder.append(getString(R.string.profile_picture)
                                               .toLowerCase());
        }

        VerificationDocuments documents = ((Provider) user).getVerificationDocuments();
        if (documents != null) {
            if (documents.getPassport() == null) {
                // The separator before the ID card is "and" when the license is present, because
                // the card is then the last item, and a comma otherwise, because the license will
                // follow.
                if (!TextUtils.isEmpty(missingDocumentsBuilder)) {
                    if (documents.getLicense() != null) {
                        missingDocumentsBuilder.append(getString(R.string.and));
                    } else {
                        missingDocumentsBuilder.append(", ");
                    }
                }
                missingDocumentsBuilder.append(getString(R.string.identification_card)
                                                       .toLowerCase());
            }

            if (documents.getLicense() == null) {
                if (!TextUtils.isEmpty(missingDocumentsBuilder)) {
                    missingDocumentsBuilder.append(getString(R.string.and));
                }
                missingDocumentsBuilder.append(getString(R.string.practice_license)
                                                       .toLowerCase());
            }
        }

        return missingDocumentsBuilder.toString();
    }

    /**
     * The camera writes the full-size image into the file at photoPath through a URI from
     * IntentUtils.getUriForFile. The result comes back under REQ_TAKE_PHOTO.
     */
    private void launchCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = new File(photoPath);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, IntentUtils.getUriForFile(getContext(), file));
        startActivityForResult(cameraIntent, REQ_TAKE_PHOTO);
    }

    private void pickImageFromGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // Starts the picker only when some app handles ACTION_GET_CONTENT for images. Otherwise
        // nothing opens and photoPath keeps the reserved path.
        if (intent.resolveActivity(getActivity()
                                         .getPackageManager()) != null) {
            startActivityForResult(intent, REQ_PICK_IMAGE);
        }
    }

    private void openBalanceHistory() {
        Intent intent = new Intent(getActivity(), BalanceHistoriesActivity.class);
        startActivity(intent);
    }

    private void openBasicInformation() {
        Intent intent = new Intent(getActivity(), BasicInformationActivity.class);
        startActivity(intent);
    }

    private void openConsultationReports() {
        Intent intent = new Intent(getActivity(), ConsultationReportsActivity.class);
        startActivity(intent);
    }

    private void openProfileEditor() {
        Intent intent;
        if (Provider.isProvider(user)) {
            intent = new Intent(getActivity(), EditDoctorProfileActivity.class);
            HashMap<String, String> params = AnalyticsTracker.newParamMap();
            params.put("Page", "Provider Profile");
            AnalyticsTracker.logEventWithParams("Open Provider Page", params);
        } else {
            intent = new Intent(getActivity(), HealthProfileActivity.class);
            HashMap<String, String> params = AnalyticsTracker.newParamMap();
            params.put("Page", "Patient Profile");
            AnalyticsTracker.logEventWithParams("Open Patient Page", params);
        }

        startActivity(intent);
    }

    /**
     * Opens nothing for users who are not providers, including when X_CONTENT_TYPE requests this
     * screen.
     */
    private void openFinancialDetails() {
        if (Provider.isProvider(user)) {
            Intent intent = new Intent(getActivity(), FinancialDetailsActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Doctors go to session management, and every other user goes to packages, which receives the
     * user's id as X_USER_ID.
     */
    private void openSessionsOrPackages() {
        if (Provider.isDoctor(user)) {
            Intent intent = new Intent(getContext(), ManageSessionActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getContext(), ManagePackagesActivity.class);
            intent.putExtra("X_USER_ID", user.getId());
            startActivity(intent);
        }
    }

    /**
     * Drives the photo chain from capture or pick, through crop, to upload. It returns at once
     * when the fragment is detached, because the copy and upload steps need the activity.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity == null) {
            return;
        }

        switch (requestCode) {
            case REQ_TAKE_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    if (photoPath != null) {
                        // The camera wrote into photoPath, so the crop step gets that file, and
                        // the path it returns replaces photoPath for the crop result.
                        photoPath = IntentUtils.cropImageFromFile(this, photoPath);
                    }
                } else {
                    photoPath = null;
                }
                break;

            case REQ_PICK_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    // A gallery result is a content URI, so it is copied into the cache to give
                    // the crop and upload steps a local file. A null path means the copy failed.
                    photoPath = FileUtils.copyUriToCache(activity, data.getData());
                    if (photoPath != null) {
                        photoPath = IntentUtils.cropImageFromFile(this, photoPath);
                    } else {
                        Toast.makeText(activity, R.string.error_read_file_content, Toast.LENGTH_LONG)
                             .show();
                    }
                } else {
                    photoPath = null;
                }
                break;

            case REQ_CROP_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    if (photoPath != null) {
                        // After a successful crop, this hands UploadService the file as a URI
                        // string with upload_type 19. The upload runs in the service, not in this
                        // fragment.
                        Intent intent = new Intent(activity, UploadService.class);
                        File file = new File(photoPath);
                        intent.putExtra("file_path", IntentUtils.getUriForFile(getContext(), file)
                                                                 .toString());
                        intent.putExtra("upload_type", 19);
                        IntentUtils.startServiceCompat(activity, intent);
                    }
                } else {
                    photoPath = null;
                }
                break;

            default:
                // Request codes outside the photo chain go to the base fragment's handling.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        // Only rows wired in the inflate*Settings methods reach this method. The health and
        // professional rows both go to openProfileEditor, which picks the screen by role.
        switch (view.getId()) {
            case R.id.profile_settings_container:
                openSettings();
                break;
            case R.id.consultation_report_container:
                openConsultationReports();
                break;
            case R.id.session_packages_container:
                openSessionsOrPackages();
                break;
            case R.id.personal_profile_container:
                openBasicInformation();
                break;
            case R.id.health_profile_container:
            case R.id.professional_info_container:
                openProfileEditor();
                break;
            case R.id.payments_container:
                openBalanceHistory();
                break;
            case R.id.balance_container:
                openManagePayments();
                break;
            case R.id.purchase_history_container:
                openPaymentHistory();
                break;
            default:
                break;
        }
    }

    /**
     * The managers are resolved once here, so onCreateView and onDestroyView share the same
     * broadcast manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity context = getActivity();
        broadcastManager = LocalBroadcastManager.getInstance(context);
        sessionManager = SessionManager.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.profile_fragment, container, false);

        avatarView = (AvatarView) rootView.findViewById(R.id.avatar_img);
        avatarView.setOnClickListener(photoPickerClickListener);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        nameText = (TextView) rootView.findViewById(R.id.name_txt);
        rootView.findViewById(R.id.tap_to_share)
                .setOnClickListener(shareClickListener);
        // The user is read before the settings are inflated because the rows depend on the role. A
        // user who is neither a patient nor a provider gets no settings list.
        user = sessionManager.getUser();

        if (Patient.isPatient(user)) {
            inflatePatientSettings(inflater);
        } else if (Provider.isProvider(user)) {
            inflateDoctorSettings(inflater);
        }

        refreshProfile();

        //intents
        int contentType = getActivity().getIntent()
                                       .getIntExtra("X_CONTENT_TYPE", 0);

        // The host activity can ask for a sub-screen through X_CONTENT_TYPE, and the default of 0
        // opens nothing. A value of 24 opens financial details, 38, 20 and 21 open the profile
        // editor for providers only, 1 opens the editor for any role, and 18 opens basic
        // information.
        switch (contentType) {
            case 24:
                openFinancialDetails();
                break;
            case 38:
            case 20:
            case 21:
                if (Provider.isProvider(user)) {
                    openProfileEditor();
                }
                break;
            case 1:
                openProfileEditor();
                break;
            case 18:
                openBasicInformation();
                break;
            default:
                break;
        }

        // Registered on each view creation and unregistered in onDestroyView, so the pair stays
        // balanced when the view is recreated.
        IntentFilter intentFilter = new IntentFilter("com.velnevio.ringmd.ACTION_USER_INFO_UPDATED");
        broadcastManager.registerReceiver(userInfoReceiver, intentFilter);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        broadcastManager.unregisterReceiver(userInfoReceiver);
    }

    /**
     * Attaches the patient rows inside settings_container and routes each row's clicks to onClick.
     * One RingIconDrawable instance is set on every row icon.
     */
    private void inflatePatientSettings(LayoutInflater inflater) {
        inflater.inflate(R.layout.patient_settings_layout, (ViewGroup) rootView.findViewById(R.id.settings_container), true);
        RingIconDrawable ringIconDrawable = new RingIconDrawable(getActivity()).setIcon(10)
                                                                               .setIconColor(Color.BLACK);

        View personalProfileButton = rootView.findViewById(R.id.personal_profile_container);
        personalProfileButton.setOnClickListener(this);
        ImageView personalProfileIcon = (ImageView) personalProfileButton.findViewById(R.id.personal_profile_ic);
        personalProfileIcon.setImageDrawable(ringIconDrawable);

        //consultation report setting item
        View consultationReportButton = rootView.findViewById(R.id.consultation_report_container);
        consultationReportButton.setOnClickListener(this);
        ImageView consultationReportIcon = (ImageView) consultationReportButton.findViewById(R.id.consultation_report_ic);
        consultationReportIcon.setImageDrawable(ringIconDrawable);

        //health profile setting item
        View healthProfileButton = rootView.findViewById(R.id.health_profile_container);
        healthProfileButton.setOnClickListener(this);
        ImageView healthProfileIcon = (ImageView) healthProfileButton.findViewById(R.id.health_profile_ic);
        healthProfileIcon.setImageDrawable(ringIconDrawable);

        //purchase history setting item
        View paymentHistoryButton = rootView.findViewById(R.id.purchase_history_container);
        paymentHistoryButton.setOnClickListener(this);
        ImageView paymentHistoryIcon = (ImageView) paymentHistoryButton.findViewById(R.id.purchase_history_ic);
        paymentHistoryIcon.setImageDrawable(ringIconDrawable);

        //settings for profile
        View profileSettingsButton = rootView.findViewById(R.id.profile_settings_container);
        profileSettingsButton.setOnClickListener(this);
        ImageView profileSettingsIcon = (ImageView) profileSettingsButton.findViewById(R.id.profile_settings_ic);
        profileSettingsIcon.setImageDrawable(ringIconDrawable);

        //balance setting item
        View balanceButton = rootView.findViewById(R.id.balance_container);
        balanceButton.setOnClickListener(this);
        ImageView balanceIcon = (ImageView) balanceButton.findViewById(R.id.balance_ic);
        balanceIcon.setImageDrawable(ringIconDrawable);
    }

    /**
     * Does the same for providers. The sessions/packages row text follows Provider.isDoctor,
     * matching the screen that openSessionsOrPackages opens.
     */
    private void inflateDoctorSettings(LayoutInflater inflater) {
        inflater.inflate(R.layout.doctor_settings_layout, (LinearLayout) rootView.findViewById(R.id.settings_container), true);
        RingIconDrawable ringIconDrawable = new RingIconDrawable(getActivity()).setIcon(10)
                                                                               .setIconColor(Color.BLACK);

        View personalProfileButton = rootView.findViewById(R.id.personal_profile_container);
        personalProfileButton.setOnClickListener(this);
        ImageView personalProfileIcon = (ImageView) personalProfileButton.findViewById(R.id.personal_profile_ic);
        personalProfileIcon.setImageDrawable(ringIconDrawable);

        View professionalInfoButton = rootView.findViewById(R.id.professional_info_container);
        professionalInfoButton.setOnClickListener(this);
        ImageView professionalInfoIcon = (ImageView) professionalInfoButton.findViewById(R.id.professional_info_ic);
        professionalInfoIcon.setImageDrawable(ringIconDrawable);

        View sessionPackageButton = rootView.findViewById(R.id.session_packages_container);
        sessionPackageButton.setOnClickListener(this);
        ImageView sessionPackages = (ImageView) sessionPackageButton.findViewById(R.id.packages_session_ic);
        sessionPackages.setImageDrawable(ringIconDrawable);

        RingTextView sessionDescription = (RingTextView) sessionPackageButton.findViewById(R.id.packages_session_description_txt);
        RingTextView sessionTitle = (RingTextView) sessionPackageButton.findViewById(R.id.packages_session_txt);
        if (Provider.isDoctor(user)) {
            sessionTitle.setText(R.string.manage_session_title);
            sessionDescription.setText(R.string.manage_session_description);
        } else {
            sessionTitle.setText(R.string.manage_packages_title);
            sessionDescription.setText(R.string.manage_packages_description);
        }

        View earningsButton = rootView.findViewById(R.id.payments_container);
        earningsButton.setOnClickListener(this);
        ImageView earningsIcon = (ImageView) earningsButton.findViewById(R.id.payments_ic);
        earningsIcon.setImageDrawable(ringIconDrawable);
    }

    /**
     * Checks stillShowing again before showing the dialog. The flag is set first, so later
     * refreshes skip building the list. The message is missing_documents_hint_full formatted with
     * that list.
     */
    private void showMissingDocumentsDialog(String missingDocuments) {
        if (stillShowing()) {
            missingDocumentsShown = true;
            BaseRingDialog dialog = new BaseRingDialog();
            dialog.setStyle(1);
            dialog.setPositiveButton(R.string.ok, null, true);
            dialog.setMessage(String.format(getString(R.string.missing_documents_hint_full), missingDocuments));
            dialog.setTitle(R.string.information_required);
            dialog.showAllowingStateLoss(getChildFragmentManager(), "");
        }
    }
}
