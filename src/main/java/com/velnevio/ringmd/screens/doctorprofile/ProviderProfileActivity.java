/*
 * Shows a provider's profile screen. It loads the provider by friendly id or numeric id, then
 * loads the provider's documents and, when a non-provider views a practitioner, the provider's
 * packages. One RecyclerView shows either a sectioned profile list or a package list. onCreate
 * resolves the id and calls loadProvider; providerCallback stores the provider and calls
 * loadPackages, which sets pendingLoads to the number of outstanding requests, and each successful
 * follow-up callback calls checkLoadingDone, which runs refreshView when the count reaches zero.
 * Buttons lead to messaging, package browsing, booking or favorite toggling, and sign-up and
 * payment screens return through onActivityResult, whose request codes rerun or continue the
 * interrupted action.
 */
package com.velnevio.ringmd.screens.doctorprofile;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.PackageRepository;
import app.api.ProviderApi;
import app.api.RequestCallback;
import app.api.RequestFacade;
import app.api.RequestService;
import app.util.AnalyticsTracker;
import app.util.FileUtils;
import app.util.HtmlUtils;
import app.util.IntentUtils;
import app.util.NetworkMonitor;
import app.util.ResourceHelper;
import app.util.ViewUtils;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.velnevio.ringmd.customview.DividerItemDecoration;
import com.velnevio.ringmd.customview.RingIconDrawable;
import com.velnevio.ringmd.customview.RingTextView;
import com.velnevio.ringmd.datamodel.model.PackageRequest;
import com.velnevio.ringmd.datamodel.model.Request;
import com.velnevio.ringmd.datamodel.model.doctor.Document;
import com.velnevio.ringmd.datamodel.model.doctor.Fellowship;
import com.velnevio.ringmd.datamodel.model.doctor.MedicalSchool;
import com.velnevio.ringmd.datamodel.model.doctor.Package;
import com.velnevio.ringmd.datamodel.model.doctor.PracticeAddress;
import com.velnevio.ringmd.datamodel.model.doctor.Residency;
import com.velnevio.ringmd.datamodel.model.doctor.Speciality;
import com.velnevio.ringmd.datamodel.model.user.Language;
import com.velnevio.ringmd.datamodel.model.user.Patient;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.conversation.ConversationDetailActivity;
import com.velnevio.ringmd.screens.doctorslist.adapter.PackageListAdapter;
import com.velnevio.ringmd.screens.payment.PaymentActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * The activity is its own click listener for the message button, the appointment button and the
 * price container; the fields below are filled by the request callbacks and read by refreshView,
 * toggleView and the menu callbacks.
 */
public class ProviderProfileActivity extends BaseActivity implements View.OnClickListener {
    private RecyclerView recyclerView;
    private ProviderProfileAdapter adapter;
    private ImageView avatarView;
    private Provider provider;
    private List<Document> documents;
    private View priceContainer;
    private TextView priceView;
    private Button messageButton;
    private Button appointmentButton;
    /**
     * Holds -1 when the intent carries no numeric id; providerCallback overwrites it with the
     * loaded provider's id, and bookConsultation and addFavorite send this value.
     */
    private long providerId;
    /**
     * When non-null, loadProvider looks the provider up by this string instead of by providerId.
     */
    private String friendlyId;
    /**
     * Set only after a disk-cached avatar has been shown; while it is non-null, later loadAvatar
     * calls skip the cache and placeholder step.
     */
    private String avatarUrl;
    private DividerItemDecoration itemDivider;

    /**
     * Comes from the X_SHOW_PACKAGES intent extra and is passed to toggleView by refreshView;
     * packagesCallback clears it when the provider has no packages.
     */
    private boolean startWithPackages;
    /**
     * True while packageAdapter is attached to the list; onClick and onBackPressed both branch on
     * it.
     */
    private boolean showingPackages;
    private PackageListAdapter packageAdapter;
    private List<Package> packages;
    private TextView titleView;
    private TextView hintView;
    /**
     * Number of requests still outstanding after the provider loads; loadPackages sets it to 1 or
     * 2 and checkLoadingDone counts it down.
     */
    private int pendingLoads;

    /**
     * Receives the freshly fetched provider, even when one was passed in the intent, and starts
     * the dependent loads.
     */
    private final RequestCallback<Provider> providerCallback = new RequestCallback<Provider>() {
        @Override
        public void onSuccess(Provider response, boolean isRequestFinish) {
            if (!isFinishing()) {
                // System accounts get a closing access-denied dialog, the same check onCreate
                // applies to a provider passed in the intent.
                if (response.isSystem()) {
                    showErrorDialog(null, getString(R.string.access_denied),
                            true);
                } else {
                    provider = response;
                    providerId = provider.getId();

                    // Doctors get a message label that depends on canSendMessage; every other
                    // provider gets a plain message label and the packages title with its hint.
                    if (Provider.isDoctor(response)) {
                        messageButton.setText(provider.canSendMessage() ?
                                R.string.message_doctor : R.string.view_messages);

                        // Instant doctors lose the divider, price row and appointment button;
                        // bookConsultation also refuses them with a toast.
                        if (provider.isInstantDoctor()) {
                            findViewById(R.id.divider).setVisibility(View.GONE);
                            priceContainer.setVisibility(View.GONE);
                            appointmentButton.setVisibility(View.GONE);
                        } else {
                            titleView.setText(R.string.consultation_price);
                            hintView.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        titleView.setText(R.string.packages);
                        hintView.setVisibility(View.VISIBLE);
                        messageButton.setText(R.string.message);
                    }

                    // Rebuilds the options menu so onPrepareOptionsMenu can show the favorite item
                    // now that provider is set.
                    invalidateOptionsMenu();
                    // The loading indicator stays up here; it is hidden by checkLoadingDone after
                    // the documents and, if requested, the packages arrive.
                    loadPackages();
                }
            }
        }

        @Override
        public void onFailure(String reason) {
            if (!isFinishing()) {
                hideLoading();
                showErrorDialog(getString(R.string.prompt_error), reason,
                        true);
            }
        }
    };

    /**
     * Stores the profile documents used for the trailing rows of ProviderProfileAdapter and counts
     * one finished load.
     */
    private RequestCallback<List<Document>> documentsCallback = new RequestCallback<List<Document>>() {
        @Override
        public void onSuccess(List<Document> response, boolean isRequestFinish) {
            if (!isFinishing()) {
                documents = response;
                checkLoadingDone();
            }
        }

        @Override
        public void onFailure(String reason) {
            if (!isFinishing()) {
                hideLoading();
                showErrorDialog(null, reason, true);
            }
        }
    };

    /**
     * Stores the package list and decides whether the purchase button may show before counting one
     * finished load.
     */
    private RequestCallback<List<Package>> packagesCallback = new RequestCallback<List<Package>>() {

        @Override
        public void onSuccess(List<Package> response, boolean isRequestFinish) {
            if (!isFinishing()) {
                packages = response;
                // With no packages, the appointment button hides and both package flags are
                // cleared, so the toggleView(startWithPackages) call in refreshView shows the
                // profile list.
                if (packages.isEmpty()) {
                    appointmentButton.setVisibility(View.GONE);
                    startWithPackages = false;
                    showingPackages = false;
                } else {
                    // Users who are themselves providers never get the purchase button.
                    appointmentButton.setVisibility(Provider.isProvider(user)
                            ? View.GONE : View.VISIBLE);
                }

                checkLoadingDone();
            }
        }

        @Override
        public void onFailure(String reason) {
            if (!isFinishing()) {
                hideLoading();
                showErrorDialog(null, reason, true);
            }
        }
    };

    /**
     * Handles the request created by RequestService.createRequest for a doctor consultation.
     */
    private RequestCallback<Request> requestCallback = new RequestCallback<Request>() {
        @Override
        public void onSuccess(Request response, boolean isRequestFinish) {
            if (isFinishing()) {
                return;
            }

            hideLoading();

            // A request in state "requested" opens the conversation at once; any other state goes
            // to PaymentActivity with request code 78, and onActivityResult opens the conversation
            // when that returns RESULT_OK.
            if ("requested".equals(response.getState())) {
                Intent intent = new Intent(ProviderProfileActivity.this,
                        ConversationDetailActivity.class);
                intent.putExtra("X_USER", provider);
                startActivity(intent);

            } else {
                Intent intent = PaymentActivity.Launcher.createIntent(ProviderProfileActivity.this, response, false);
                startActivityForResult(intent, 78);
            }
        }

        @Override
        public void onFailure(String reason) {
            if (!isFinishing()) {
                hideLoading();
                showErrorDialog(null, reason, false);
            }
        }
    };

    /**
     * Handles the package request created by PackageRepository.createPackageRequest for the
     * package selected in packageAdapter.
     */
    private RequestCallback<PackageRequest> packageRequestCallback = new RequestCallback<PackageRequest>() {

        @Override
        public void onSuccess(PackageRequest response, boolean isRequestFinish) {
            if (isFinishing()) {
                return;
            }

            hideLoading();

            // Payment is skipped when the selected package is free or when the state is
            // "requested"; in either case the conversation opens directly, otherwise
            // PaymentActivity starts with request code 78.
            if (!packages.get(packageAdapter.getSelectedPosition()).isFree() && !"requested".equals(response.getState())) {
                Intent intent = PaymentActivity.Launcher.createIntent(ProviderProfileActivity.this, response, false);
                startActivityForResult(intent, 78);
            } else {

                Intent intent = new Intent(ProviderProfileActivity.this,
                        ConversationDetailActivity.class);
                intent.putExtra("X_USER", provider);
                startActivity(intent);
            }
        }

        @Override
        public void onFailure(String reason) {
            if (!isFinishing()) {
                hideLoading();
                showErrorDialog(null, reason, false);
            }
        }
    };

    /**
     * Public users go to sign-up; others open the conversation with the loaded provider.
     */
    private void sendMessage() {

        //Public user cannot message a doctor.
        if ("public".equals(user.getRole())) {
            // Request code 83 makes onActivityResult call sendMessage again after a successful
            // sign-up.
            IntentUtils.startSignUp(this, 83);
        } else {
            IntentUtils.openConversation(this, provider);
        }
    }

    /**
     * Calls ProviderApi.removeProvider with the provider id and its stored favorite id, then
     * offers an undo snackbar.
     */
    private void removeFavorite() {
        showLoading();
        ProviderApi.removeProvider(provider.getId(), provider.getFavoriteId(), new RequestCallback<String>() {
            @Override
            public void onSuccess(String response, boolean isRequestFinish) {
                if (!isFinishing()) {
                    hideLoading();
                    // Clears the stored favorite id and rebuilds the menu, whose icon
                    // onPrepareOptionsMenu fills from provider.isFavorited().
                    provider.setFavoriteId(0L);
                    invalidateOptionsMenu();
                    // The message wording depends on who is viewing: provider users see the
                    // network text, everyone else sees the favorites text.
                    int resid = Provider.isProvider(user) ?
                            R.string.removed_network : R.string.removed_favorites;
                    Snackbar snackbar =
                            Snackbar.make(appointmentButton, resid, Snackbar.LENGTH_LONG);
                    // Undo calls addFavorite, which shows its own undo that calls removeFavorite,
                    // so the two can keep alternating.
                    snackbar.setAction(R.string.undo, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            addFavorite();
                        }
                    });
                    snackbar.show();
                    invalidateOptionsMenu();
                }
            }

            @Override
            public void onFailure(String reason) {
                if (!isFinishing()) {
                    hideLoading();
                    showErrorDialog(getString(R.string.prompt_error), reason, false);
                }
            }
        });
    }

    /**
     * Books either a consultation or the selected package, depending on whether the profile
     * belongs to a doctor.
     */
    private void bookConsultation() {

        // Instant doctors are refused with a toast before any role check, even though their
        // appointment button is hidden.
        if (provider != null && provider.isInstantDoctor()) {
            Toast.makeText(ProviderProfileActivity.this, R.string.error_book_consultation_with_instant_doctors, Toast.LENGTH_LONG).show();
            return;
        }

        // Public user cannot book appointments.
        if ("public".equals(user.getRole())) {
            // Request code 82 makes onActivityResult retry bookConsultation once sign-up returns
            // RESULT_OK.
            IntentUtils.startSignUp(this, 82);
        } else if (Patient.isPatient(user)) {
            // Only patients reach a request; any other non-public role falls through and nothing
            // happens.
            showCancelableLoading(false);
            if (Provider.isDoctor(provider)) {
                AnalyticsTracker.logButtonClick("Book a consultation", getPageName());
                RequestService.createRequest(null, providerId, requestCallback);
            } else {
                AnalyticsTracker.logButtonClick("Buy this package", getPageName());
                // The item id of the selected package row is sent as the package identifier;
                // onClick reaches this branch for practitioners only after the package list is
                // showing, which is when packageAdapter exists.
                PackageRepository.createPackageRequest(packageAdapter.getItemId(packageAdapter.getSelectedPosition()),
                        providerId, packageRequestCallback);
            }
        }
    }

    /**
     * Runs once all pending loads have finished and draws the title, avatar, price and the list
     * chosen by startWithPackages.
     */
    private void refreshView() {
        // The appointment button shows only when the viewer is not a provider and the profile is
        // not an instant doctor; toggleView recomputes the same value.
        boolean bookable = !Provider.isProvider(user) && !provider.isInstantDoctor();

        appointmentButton.setVisibility(bookable ? View.VISIBLE : View.GONE);

        setTitle(provider.getName());
        loadAvatar(provider);
        invalidateOptionsMenu();
        priceView.setText(provider.getDisplayPrice());

        toggleView(startWithPackages);
    }

    /**
     * Logs a page view on every call, then switches the list to packages only if it is not already
     * showing them.
     */
    private void showPackages() {

        HashMap<String, String> params = AnalyticsTracker.newParamMap();
        params.put("Page name", "View packages");
        AnalyticsTracker.logEventWithParams("View page", params);

        // The guard also keeps itemDivider from being added a second time while the package list
        // is up.
        if (!showingPackages) {
            showingPackages = true;

            // The package adapter is created once and only given the new list on later calls.
            if (packageAdapter == null) {
                packageAdapter = new PackageListAdapter(this, packages);
            } else {
                packageAdapter.setPackages(packages);
            }

            // Message and price rows hide while packages show; toggleView restores them when
            // returning to the profile list.
            messageButton.setVisibility(View.GONE);
            priceContainer.setVisibility(View.GONE);
            appointmentButton.setText(R.string.purchase_selected_packages);
            recyclerView.setAdapter(packageAdapter);
            // The divider belongs to the package list only; toggleView removes it again.
            recyclerView.addItemDecoration(itemDivider);
        }
    }

    /**
     * Counts down pendingLoads. For example, with 2 pending, the packages reply leaves 1 and the
     * documents reply leaves 0, which hides the loader and runs refreshView.
     */
    private void checkLoadingDone() {
        --pendingLoads;
        if (pendingLoads <= 0) {
            hideLoading();
            refreshView();
        }
    }

    /**
     * Adds the provider as a favorite and stores the returned Long as the favorite id that
     * removeFavorite later sends back.
     */
    private void addFavorite() {
        showLoading();
        ProviderApi.addFavorite(providerId, new RequestCallback<Long>() {
            @Override
            public void onSuccess(Long response, boolean isRequestFinish) {
                if (!isFinishing()) {
                    hideLoading();
                    provider.setFavoriteId(response);
                    invalidateOptionsMenu();
                    int resid = Provider.isProvider(user) ?
                            R.string.added_network : R.string.added_favorites;
                    Snackbar snackbar =
                            Snackbar.make(appointmentButton, resid, Snackbar.LENGTH_LONG);
                    snackbar.setAction(R.string.undo, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            removeFavorite();
                        }
                    });
                    snackbar.show();
                    invalidateOptionsMenu();
                }
            }

            @Override
            public void onFailure(String reason) {
                if (!isFinishing()) {
                    hideLoading();
                    showErrorDialog(getString(R.string.prompt_error), reason, false);
                }
            }
        });
    }

    /**
     * Public users go to sign-up with request code 81, which reopens this dialog after a
     * successful sign-up; others confirm in FavoriteConfirmDialog.
     */
    private void showFavoriteDialog() {
        if ("public".equals(user.getRole())) {
            IntentUtils.startSignUp(this, 81);
        } else {
            FavoriteConfirmDialog dialog = FavoriteConfirmDialog.newInstance(provider);
            dialog.setListener(new FavoriteConfirmDialog.FavoriteConfirmListener() {
                @Override
                public void onFavoriteToggled(boolean enabled) {
                    // The direction comes from provider.isFavorited() at confirmation time, not
                    // from the enabled argument.
                    if (provider.isFavorited()) {
                        removeFavorite();
                    } else {
                        addFavorite();
                    }
                }

                @Override
                public void onCancelled() {
                }
            });
            dialog.showAllowingStateLoss(getSupportFragmentManager(), null);
        }
    }

    /**
     * Decides how many follow-up requests checkLoadingDone must wait for and starts them.
     */
    private void loadPackages() {
        // Packages are requested only when the viewer is not a provider and the profile is a
        // practitioner; that case waits for 2 replies, every other case for 1.
        if (!Provider.isProvider(user) && Provider.isPractitioner(provider)) {
            pendingLoads = 2;
            ProviderApi.loadPackages(provider.getId(), true, packagesCallback);
        } else {
            pendingLoads = 1;
        }

        // Documents are always fetched, keyed by the provider's profile id rather than its user
        // id.
        ProviderApi.loadDocumentsByUser(provider.getProfileId(), documentsCallback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads the user from the session first, so a retried action sees the role left by
        // sign-up or payment.
        user = session.getUser();

        switch (requestCode) {
            case 82:
                if (resultCode == RESULT_OK) {
                    bookConsultation();
                }
                break;

            case 83:
                if (resultCode == RESULT_OK) {
                    sendMessage();
                }
                break;

            // Code 78 comes back from PaymentActivity; on success the conversation with the
            // provider opens.
            case 78:
                if (resultCode == RESULT_OK) {
                    Intent intent = new Intent(this, ConversationDetailActivity.class);
                    intent.putExtra("X_USER", provider);
                    startActivity(intent);
                }
                break;

            case 81:
                if (resultCode == RESULT_OK) {
                    showFavoriteDialog();
                }
                break;

            // Codes this screen did not start go to the base class.
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // While packages are showing, back returns to the profile list instead of closing the
        // screen.
        if (showingPackages) {
            toggleView(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_message:
                AnalyticsTracker.logButtonClick("Message", getPageName());
                sendMessage();
                break;

            // The price row and the appointment button share one handler, and provider users get
            // no action from either.
            case R.id.price_container:
            case R.id.action_appointment:
                if (!Provider.isProvider(user)) {
                    // For a practitioner, the first tap opens the package list and the next tap,
                    // made while it is showing, buys the selected package; every other profile
                    // books directly.
                    if (Provider.isPractitioner(provider) && !showingPackages) {
                        AnalyticsTracker.logButtonClick("View packages", getPageName());
                        toggleView(true);
                    } else {
                        bookConsultation();
                    }
                }
                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Gson gson = RequestFacade.getGson();

        // The provider is identified in this order: a JSON provider object, a friendly id, or a
        // numeric id defaulting to -1. A passed-in provider is still refetched by
        // loadProvider and replaced in providerCallback.
        if (getIntent().hasExtra("X_PROVIDER")) {
            provider = gson.fromJson(getIntent().getStringExtra("X_PROVIDER"), Provider.class);
            providerId = provider.getId();

        } else if (getIntent().hasExtra("X_FRIENDLY_ID")) {
            friendlyId = getIntent().getStringExtra("X_FRIENDLY_ID");

        } else {
            // Without either of the other extras, the numeric id defaults to -1, which the check
            // below treats as not found.
            providerId = getIntent().getLongExtra("X_USER_ID", -1);
        }

        startWithPackages = getIntent().getBooleanExtra("X_SHOW_PACKAGES", false);

        // Missing ids or a system provider end setup before setContentView, so none of the view
        // fields are assigned on those paths.
        if (providerId < 0 && friendlyId == null) {
            showErrorDialog(null, getString(R.string.not_found), true);
            return;
        }

        if (provider != null && provider.isSystem()) {
            showErrorDialog(null, getString(R.string.access_denied), true);
            return;
        }

        setContentView(R.layout.provider_profile_layout);

        recyclerView = (RecyclerView) findViewById(R.id.profile_list);

        priceContainer = findViewById(R.id.price_container);

        titleView = (TextView) findViewById(R.id.title);
        hintView = (TextView) findViewById(R.id.hint);

        priceContainer.setOnClickListener(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(false);

        // Built once here and attached only while the package list is showing.
        itemDivider = new DividerItemDecoration(this,
                1, R.drawable.divider_list_dark);
        itemDivider.setSize(getResources()
                .getDimensionPixelSize(R.dimen.divider_height));

        appointmentButton = (Button) findViewById(R.id.action_appointment);
        appointmentButton.setOnClickListener(this);
        messageButton = (Button) findViewById(R.id.action_message);
        messageButton.setOnClickListener(this);
        priceView = (TextView) findViewById(R.id.price);
        avatarView = (ImageView) findViewById(R.id.avatar);

        // Always fetches the provider from the server, even when one came in the intent.
        loadProvider();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.doctor_info, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Hides the soft keyboard, using the appointment button as the anchor view, before
        // handling any menu item.
        ViewUtils.hideKeyboard(appointmentButton, this);
        switch (item.getItemId()) {
            case R.id.btnFavorite:
                showFavoriteDialog();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected boolean shouldTrackPage() {
        return true;
    }

    @Override
    protected String getPageName() {
        return "Provider profile page";
    }

    /**
     * Controls the favorite item each time the menu is invalidated after a load or favorite
     * change.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.btnFavorite);

        // The favorite item is hidden before the provider loads, on the user's own profile, and
        // for instant doctors.
        if (provider == null || provider.getId() == user.getId() || provider.isInstantDoctor()) {
            item.setVisible(false);
        } else {
            item.setVisible(true);
            // The icon is drawn white and filled when the provider is already a favorite.
            item.setIcon(new RingIconDrawable(this).setIcon(4)
                    .setIconColor(0xffffffff).setIconFilled(provider.isFavorited()));
            ViewUtils.colorMenuTitle(this, item);

        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A friendly id, when present, takes priority over the numeric id.
     */
    public void loadProvider() {
        showCancelableLoading(false);
        if (friendlyId != null) {
            ProviderApi.loadProviderById(false, friendlyId, providerCallback);
        } else {
            ProviderApi.loadProvider(false, providerId, providerCallback);
        }
    }

    /**
     * Shows the package list when asked and packages exist; otherwise rebuilds the profile list
     * and restores the buttons that showPackages hid.
     */
    private void toggleView(boolean viewPackages) {
        if (viewPackages && !packages.isEmpty()) {
            showPackages();
        } else {
            showingPackages = false;
            // The profile adapter is created on the first call and refreshed with the current
            // provider and documents afterwards.
            if (adapter == null) {
                adapter = new ProviderProfileAdapter(this, provider,
                        documents, Provider.isPractitioner(provider));
            } else {
                adapter.update(provider, documents);
            }
            // Instant doctors never show the price row.
            priceContainer.setVisibility(provider.isInstantDoctor() ? View.GONE : View.VISIBLE);


            recyclerView.setAdapter(adapter);
            // Removes the divider that showPackages added, since only the package list uses it.
            recyclerView.removeItemDecoration(itemDivider);


            messageButton.setVisibility(provider.canSendMessage() ? View.VISIBLE : View.GONE);


            // Practitioners get package-purchase and plain message labels; doctors get
            // consultation labels and a message label that depends on canSendMessage.
            if (Provider.isPractitioner(provider)) {
                appointmentButton.setText(R.string.purchase_packages);
                messageButton.setText(R.string.message);
            } else {
                appointmentButton.setText(R.string.purchase_consultation);
                messageButton.setText(provider.canSendMessage() ?
                        R.string.message_doctor : R.string.view_messages);
            }
        }

        // Runs for both branches, so the appointment button follows the same bookable rule in both
        // list modes.
        boolean bookable = !Provider.isProvider(user) && !provider.isInstantDoctor();
        appointmentButton.setVisibility(bookable ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs in two phases: the first call shows the disk-cached avatar or a placeholder drawable,
     * and every call then requests the network avatar.
     */
    private void loadAvatar(Provider doctor) {
        ImageLoader loader = ImageLoader.getInstance();
        DisplayImageOptions options = ViewUtils.getCacheDisplayOptions();

        // Only while no cached avatar has been shown; the placeholder uses CENTER_INSIDE until a
        // real image arrives.
        if (avatarUrl == null) {
            if (doctor.getAvatar() != null) {
                File cachedFile = loader.getDiskCache().get(doctor.getAvatar());
                if (cachedFile != null) {
                    avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    avatarView.setImageURI(Uri.fromFile(cachedFile));
                    // Remembers that the cached image is on screen, so later refreshes skip
                    // straight to the network request.
                    avatarUrl = doctor.getAvatar();
                } else {
                    avatarView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    loader.displayImage("drawable://2131230814",
                            avatarView, options);
                }
            } else {
                avatarView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                loader.displayImage("drawable://2131230814",
                        avatarView, options);
            }
        }

        // Uses the large avatar when the network quality is above 0 and the small one otherwise.
        String url = NetworkMonitor.getNetworkQuality() > 0 ?
                doctor.getLargeAvatar() :
                doctor.getAvatar();
        // Only http or https URLs are requested; otherwise the cached image or placeholder stays.
        if (URLUtil.isNetworkUrl(url)) {
            loader.displayImage(url, avatarView, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view,
                        Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    // Switches to CENTER_CROP when the download succeeds, replacing the
                    // CENTER_INSIDE scale type used for the placeholder.
                    avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            }, null);
        }
    }

    /**
     * Lays out row 0 as the bio, then one detail row per entry in a fixed section order, then the
     * documents last; each view type is the layout resource id for that row.
     */
    private static class ProviderProfileAdapter
            extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final BaseActivity activity;
        private final LayoutInflater inflater;
        private final Resources resources;
        private Provider provider;
        private List<Document> documents;
        /**
         * Reused for section titles by clearing its length before each one.
         */
        private final StringBuilder builder = new StringBuilder();
        private boolean isPractitioner;
        private int accentColor;
        /**
         * Cached by getItemCount and read by getItemViewType to find where the document rows
         * start.
         */
        private int itemCount;
        /**
         * Opens the Document stored in the clicked icon's tag, which bindDocument sets.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Document document = (Document) v.getTag();
                FileUtils.openRingFile(activity, document);
            }
        };

        ProviderProfileAdapter(BaseActivity activity, Provider provider, List<Document> documents,
                boolean isPractitioner) {
            this.activity = activity;
            this.provider = provider;
            this.documents = documents;
            this.inflater = LayoutInflater.from(activity);
            this.resources = activity.getResources();
            this.isPractitioner = isPractitioner;

            accentColor = ResourceHelper.getColorCompat(resources, R.color.blue_dark);
        }

        /**
         * Languages, fellowships and affiliations each take one row in total; schools, specialties
         * from getSpecialties(2) and (3), addresses, residencies and awards take one row per
         * entry. For example, a bio, 2 languages, 3 schools, 1 address, 1 fellowship, a video link
         * and 2 documents give 1+1+3+1+1+1+2 = 10 rows.
         */
        @Override
        public int getItemCount() {
            itemCount = 1;

            if (provider.getLanguages().size() > 0) {
                ++itemCount;
            }

            itemCount += provider.getMedicalSchools().size();
            itemCount += provider.getSpecialties(2).size();
            itemCount += provider.getSpecialties(3).size();
            itemCount += provider.getPracticeAddresses().size();

            // Residencies count only for non-practitioners, matching the residency branch in
            // bindDetail.
            if (!isPractitioner) {
                itemCount += provider.getResidencies().size();
            }

            if (provider.getFellowships().size() > 0) {
                ++itemCount;
            }

            if (provider.getAffiliations().size() > 0) {
                ++itemCount;
            }

            itemCount += provider.getAwards().size();

            if (!TextUtils.isEmpty(provider.getVideoUrl())) {
                ++itemCount;
            }

            itemCount += documents.size();

            return itemCount;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return R.layout.doctor_profile_item_bio;
            } else if (position < itemCount && position >= (itemCount - documents.size())){
                return R.layout.doctor_profile_item_document;
            } else {
                return R.layout.doctor_profile_item_common;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Dispatches on the holder class that onCreateViewHolder chose from the layout id.
            if (holder instanceof BioViewHolder) {
                bindBio((BioViewHolder) holder);
            } else if (holder instanceof DetailViewHolder) {
                bindDetail((DetailViewHolder) holder, position);
            } else if (holder instanceof DocumentViewHolder) {
                bindDocument((DocumentViewHolder) holder, position);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The view type is itself a layout id, so it is inflated directly.
            View view = inflater.inflate(viewType, parent, false);
            RecyclerView.ViewHolder holder;

            switch (viewType) {
                case R.layout.doctor_profile_item_bio:
                    holder = new BioViewHolder(view);
                    break;
                case R.layout.doctor_profile_item_document:
                    holder = new DocumentViewHolder(view);
                    break;
                default:
                    holder = new DetailViewHolder(view);
                    break;
            }

            return holder;
        }

        /**
         * Replaces both sources and redraws every row, since counts and offsets can all change.
         */
        void update(Provider provider, List<Document> documents) {
            this.provider = provider;
            this.documents = documents;
            notifyDataSetChanged();
        }

        private void bindBio(BioViewHolder holder) {
            // A missing country becomes an empty string in the introduction text.
            String country = provider.getCountry() != null ? provider.getCountry().getName() : "";
            List<Speciality> specialties = provider.getSpecialties(1);
            int formatId;
            String specialtyString;

            if (Provider.isDoctor(provider)) {
                specialtyString = ViewUtils.joinList(specialties, ", ");
                formatId = R.string.doctor_intro_format;
            } else {
                // A non-doctor with no specialties from getSpecialties(1) is described by the
                // lowercase practitioner string.
                specialtyString = specialties.isEmpty()
                        ? activity.getString(R.string.practitioner).toLowerCase()
                        : ViewUtils.joinList(specialties, ", ");
                formatId = R.string.practitioner_intro_format;
            }

            // Fills the chosen format with name, specialty text and country, then converts the
            // HTML result into styled text.
            holder.introduction.setText(HtmlUtils.htmlToSpanned(activity.getString(formatId,
                    provider.getName(), specialtyString, country)));

            // The bio row shows only when the provider has an introduction, rendered with list
            // tags and made collapsible.
            if (!TextUtils.isEmpty(provider.getIntroduction())) {
                holder.bio.setText(HtmlUtils.htmlToSpannedWithListTags(provider.getIntroduction(), true));
                holder.bio.setVisibility(View.VISIBLE);
                ViewUtils.setCollapsibleText(holder.bio, 3, true);
            } else {
                holder.bio.setVisibility(View.GONE);
            }
        }

        // Walks the profile sections in display order; currentIndex tracks the position of the last row consumed.
        private void bindDetail(DetailViewHolder holder, int position) {
            // Resets the title, line limit and click listener because holders are recycled and
            // address rows change all three.
            holder.title.setVisibility(View.VISIBLE);
            holder.details.setMaxLines(Integer.MAX_VALUE);

            holder.details.setOnClickListener(null);
            // Each section adds 1 to reach its first row and, if position falls elsewhere, adds
            // its remaining size so the next section starts after it.
            int currentIndex = 0;

            if (provider.getLanguages().size() > 0) {
                ++currentIndex;
                if (currentIndex == position) {

                    holder.title.setText(R.string.languages);
                    StringBuilder languages = new StringBuilder();
                    for (Language language : provider.getLanguages()) {
                        languages.append(language.getEnglishName());
                        languages.append(", ");
                    }
                    holder.subDetails.setVisibility(View.GONE);
                    // Drops the trailing ", ", so for example "English, French, " becomes
                    // "English, French".
                    String languagesString = languages.substring(0, languages.length() - 2);
                    holder.details.setText(languagesString);
                    return;
                }
            }

            int medicalSchoolsCount = provider.getMedicalSchools().size();
            if (medicalSchoolsCount > 0) {
                ++currentIndex;
                // Offset of position inside this section; in the 10-row example schools start at
                // 2, so position 4 gives index 2, the third school.
                int index = position - currentIndex;
                if (index >= 0 && index < medicalSchoolsCount) {
                    builder.setLength(0);
                    builder.append(resources.getString(
                            Provider.isDoctor(provider) ? R.string.medical_school :
                                    R.string.educational_institutions));
                    // Only a section's first row shows the title; later rows use INVISIBLE, which
                    // keeps the title's space so rows stay aligned.
                    if (index == 0) {
                        holder.title.setText(builder);
                        holder.title.setVisibility(View.VISIBLE);
                    } else {
                        holder.title.setVisibility(View.INVISIBLE);
                    }

                    MedicalSchool medicalSchool = this.provider.getMedicalSchools().get(index);
                    holder.details.setText(medicalSchool.getName());
                    if (!TextUtils.isEmpty(medicalSchool.getYear())) {
                        holder.subDetails.setText(medicalSchool.getYear());
                        holder.subDetails.setVisibility(View.VISIBLE);
                    } else {
                        holder.subDetails.setVisibility(View.GONE);
                    }

                    return;
                } else {
                    // Moves currentIndex to the section's last row; in the example 2 + 3 - 1 = 4,
                    // so the next section starts at 5.
                    currentIndex += medicalSchoolsCount - 1;
                }
            }

            int subSpecialtyCount = provider.getSpecialties(2).size();
            if (subSpecialtyCount > 0) {
                ++currentIndex;
                int index = position - currentIndex;
                if (index >= 0 && index < subSpecialtyCount) {
                    builder.setLength(0);
                    builder.append(resources.getString(Provider.isDoctor(provider) ?
                            R.string.sub_specialty : R.string.what_i_help));
                    if (index == 0) {
                        holder.title.setText(builder);
                        holder.title.setVisibility(View.VISIBLE);
                    } else {
                        holder.title.setVisibility(View.INVISIBLE);
                    }

                    holder.details.setText(provider.getSpecialties(2).get(index).getDisplayName());
                    holder.subDetails.setVisibility(View.GONE);
                    return;
                } else {
                    currentIndex += subSpecialtyCount - 1;
                }
            }

            int specialInterestCount = provider.getSpecialties(3).size();
            if (specialInterestCount > 0) {
                ++currentIndex;
                int index = position - currentIndex;
                if (index >= 0 && index < specialInterestCount) {
                    builder.setLength(0);
                    builder.append(resources.getString(Provider.isDoctor(provider) ?
                            R.string.special_interest : R.string.therapy_type));
                    if (index == 0) {
                        holder.title.setText(builder);
                        holder.title.setVisibility(View.VISIBLE);
                    } else {
                        holder.title.setVisibility(View.INVISIBLE);
                    }

                    holder.details.setText(provider.getSpecialties(3).get(index).getDisplayName());
                    holder.subDetails.setVisibility(View.GONE);
                    return;
                } else {
                    currentIndex += specialInterestCount - 1;
                }
            }

            int practiceAddressCount = provider.getPracticeAddresses().size();
            if (practiceAddressCount > 0) {
                ++currentIndex;
                int index = position - currentIndex;
                if (index >= 0 && index < practiceAddressCount) {
                    builder.setLength(0);
                    builder.append(resources.getString(R.string.prompt_practice_address));
                    if (index == 0) {
                        holder.title.setText(builder);
                        holder.title.setVisibility(View.VISIBLE);
                    } else {
                        // Address rows use GONE rather than INVISIBLE, so later address rows take
                        // no space for the title.
                        holder.title.setVisibility(View.GONE);
                    }

                    final PracticeAddress address = this.provider.getPracticeAddresses().get(index);
                    holder.details.setText(address.getName());
                    // The address name is cut to one line, and tapping it opens
                    // PracticeAddressFragment for that address.
                    holder.details.setMaxLines(1);
                    holder.details.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PracticeAddressFragment.newInstance(address, false)
                                    .showAllowingStateLoss(activity.getSupportFragmentManager(),
                                            "show_practice_address");
                        }
                    });

                    // The street text carries a LinkSpan whose target is the address, so tapping
                    // it also opens the address fragment.
                    SpannableString link = new SpannableString(address.getAddress());
                    link.setSpan(new LinkSpan(address, activity,
                                    R.color.text_gray_secondary), 0, link.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.subDetails.setText(link);
                    holder.subDetails.setVisibility(View.VISIBLE);

                    return;
                } else {
                    currentIndex += practiceAddressCount - 1;
                }
            }

            // Residency rows exist only for non-practitioners, the same condition getItemCount
            // uses.
            if (!isPractitioner) {
                int residencyCount = provider.getResidencies().size();
                if (residencyCount > 0) {
                    ++currentIndex;
                    int index = position - currentIndex;
                    if (index >= 0 && index < residencyCount) {
                        builder.setLength(0);
                        builder.append(resources.getString(R.string.prompt_residency));
                        if (index == 0) {
                            holder.title.setText(builder);
                            holder.title.setVisibility(View.VISIBLE);
                        } else {
                            holder.title.setVisibility(View.INVISIBLE);
                        }

                        holder.title.setText(builder);

                        Residency residency = provider.getResidencies().get(index);
                        holder.details.setText(residency.getName());
                        if (!TextUtils.isEmpty(residency.getYear())) {
                            holder.subDetails.setText(residency.getYear());
                            holder.subDetails.setVisibility(View.VISIBLE);
                        } else {
                            holder.subDetails.setVisibility(View.GONE);
                        }

                        return;
                    } else {
                        currentIndex += residencyCount - 1;
                    }
                }
            }

            // All fellowships are joined into one comma-separated row, as languages are.
            if (provider.getFellowships().size() > 0) {
                ++currentIndex;
                if (currentIndex == position) {
                    holder.title.setText(R.string.fellowship);
                    StringBuilder fellowship = new StringBuilder();
                    for (Fellowship f : provider.getFellowships()) {
                        fellowship.append(f.getName());
                        fellowship.append(", ");
                    }
                    holder.subDetails.setVisibility(View.GONE);
                    holder.details.setText(
                            fellowship.substring(0, fellowship.length() - 2));
                    return;
                }
            }

            // Affiliations are plain strings, joined into a single row.
            if (provider.getAffiliations().size() > 0) {
                ++currentIndex;
                if (currentIndex == position) {
                    holder.title.setText(R.string.prompt_affiliation);
                    StringBuilder affiliations = new StringBuilder();
                    for (String f : provider.getAffiliations()) {
                        affiliations.append(f);
                        affiliations.append(", ");
                    }
                    holder.subDetails.setVisibility(View.GONE);
                    holder.details.setText(
                            affiliations.substring(0, affiliations.length() - 2));
                    return;
                }
            }

            int awardCount = provider.getAwards().size();
            if (awardCount > 0) {
                ++currentIndex;
                int index = position - currentIndex;
                if (index >= 0 && index < awardCount) {
                    builder.setLength(0);
                    builder.append(resources.getString(R.string.prompt_award));
                    if (index == 0) {
                        holder.title.setText(builder);
                        holder.title.setVisibility(View.VISIBLE);
                    } else {
                        holder.title.setVisibility(View.INVISIBLE);
                    }

                    holder.title.setText(builder);

                    holder.details.setText(provider.getAwards().get(index));
                    holder.subDetails.setVisibility(View.GONE);
                    return;
                } else {
                    currentIndex += awardCount - 1;
                }
            }

            String videoLink = provider.getVideoUrl();
            // The video row sits right after the last detail section; in the example currentIndex
            // is 6 after the fellowship, so it is position 7.
            if (videoLink != null && !videoLink.isEmpty() && currentIndex + 1 == position) {
                holder.title.setText(R.string.prompt_video_link);
                SpannableString link = new SpannableString(videoLink);
                link.setSpan(new LinkSpan(videoLink, activity, R.color.text_span_clickable), 0, videoLink.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.details.setText(link);
                holder.subDetails.setVisibility(View.GONE);
            }
        }


        /**
         * Converts position to a document index by subtracting the rows before the documents; in
         * the example 8 - (10 - 2) = 0, so the first document shows the title and number 1.
         */
        private void bindDocument(DocumentViewHolder holder, int position) {
            int index = position
                    - (getItemCount() - documents.size());
            if (index == 0) {
                holder.title.setVisibility(View.VISIBLE);
            } else {
                holder.title.setVisibility(View.INVISIBLE);
            }

            Document document = documents.get(index);

            holder.orderText.setText(String.valueOf((index + 1)));
            holder.nameText.setText(document.getDisplayName());

            // Tints the download icon with the accent color and tags it with its document for the
            // shared click listener.
            holder.downloadIcon.setColorFilter(accentColor);
            holder.downloadIcon.setTag(document);
            holder.downloadIcon.setOnClickListener(clickListener);

        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        static class BioViewHolder extends RecyclerView.ViewHolder {
            RingTextView introduction;
            RingTextView bio;

            BioViewHolder(View itemView) {
                super(itemView);
                introduction = (RingTextView) itemView.findViewById(R.id.introduction);
                bio = (RingTextView) itemView.findViewById(R.id.bio);
            }
        }

        /**
         * LinkMovementMethod lets the ClickableSpans set in bindDetail respond to taps on both
         * text views.
         */
        static class DetailViewHolder extends RecyclerView.ViewHolder {
            RingTextView title;
            RingTextView details;
            RingTextView subDetails;

            DetailViewHolder(View itemView) {
                super(itemView);
                title = (RingTextView) itemView.findViewById(R.id.title);
                details = (RingTextView) itemView.findViewById(R.id.details);
                details.setMovementMethod(LinkMovementMethod.getInstance());
                subDetails = (RingTextView) itemView.findViewById(R.id.sub_details);
                subDetails.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        static class DocumentViewHolder extends RecyclerView.ViewHolder {
            RingTextView title;
            RingTextView orderText;
            RingTextView nameText;
            ImageView downloadIcon;

            DocumentViewHolder(View view) {
                super(view);

                title = (RingTextView) view.findViewById(R.id.title);

                orderText = (RingTextView) view.findViewById(R.id.order_txt);

                nameText = (RingTextView) view.findViewById(R.id.name_txt);

                downloadIcon = (ImageView) view.findViewById(R.id.download_img);

            }
        }

        /**
         * Click target is either a video URL String or a PracticeAddress; color is a color
         * resource id.
         */
        private static class LinkSpan extends ClickableSpan {
            private final Object target;
            private final BaseActivity activity;
            private final int color;

            LinkSpan(Object target, BaseActivity activity, int color) {
                this.target = target;
                this.activity = activity;
                this.color = color;
            }

            @Override
            public void onClick(View widget) {
                Context context = widget.getContext();

                if (target instanceof String) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse((String) target));
                    // Opens the URL in another app when one can handle ACTION_VIEW; otherwise it
                    // plays in VideoDialog inside this app.
                    if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                        context.startActivity(intent);
                    } else {
                        VideoDialog.newInstance((String) target, false).showAllowingStateLoss(activity.getSupportFragmentManager(), "show_video");
                    }

                } else if (target instanceof PracticeAddress) {
                    PracticeAddressFragment.newInstance((PracticeAddress) target, false)
                            .showAllowingStateLoss(activity.getSupportFragmentManager(), "show_practice_address");
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Links draw without underline, and a color of 0 or less keeps the paint's
                // existing color.
                ds.setUnderlineText(false);
                if (color > 0) {
                    ds.setColor(ResourceHelper.getColorCompat(activity.getResources(), color));
                }
            }
        }
    }
}
