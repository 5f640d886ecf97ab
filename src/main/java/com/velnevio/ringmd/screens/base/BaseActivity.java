/*
 * Serves as the common parent of the app's screens. On creation it fetches the shared session,
 * realtime connection, call cache and local broadcast manager, then registers two local receivers:
 * one for session events (forced update, network change, sign-in, sign-out, sign-in again,
 * two-factor) and one for user-info updates. A resumed flag, set in onResume and cleared in
 * onPause, decides which dialogs may appear; error dialogs requested while not resumed are stored
 * and replayed in onPostResume. onResume looks for a cached video call and, after fetching its
 * request state, offers to resume it. Offline and reconnecting states show a warning panel under
 * the toolbar, loading calls share one counted progress dialog, and protected hooks let subclasses
 * change sign-in, tracking, logo, focus and call-resume behaviour.
 */
package com.velnevio.ringmd.screens.base;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.api.RequestCallback;
import app.api.RequestService;
import app.api.UserRequests;
import app.cache.AppCache;
import app.listener.RealtimeEventManager;
import app.util.AnalyticsTracker;
import app.util.FontManager;
import app.util.IntentUtils;
import app.util.NetworkMonitor;
import app.util.ViewUtils;

import com.google.android.material.appbar.AppBarLayout;
import com.velnevio.ringmd.application.SessionManager;
import com.velnevio.ringmd.datamodel.model.ApiInformation;
import com.velnevio.ringmd.datamodel.model.Request;
import com.velnevio.ringmd.datamodel.model.VideoCallCachedInfo;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.account.TwoFaActivity;
import com.velnevio.ringmd.screens.conversation.VideoCallActivity;
import com.velnevio.ringmd.screens.doctorprofile.MissingDocumentsActivity;

import java.util.HashMap;

/**
 * Defines a base activity that captures a reference to the current
 * {@link SessionManager} for the app.  This activity also defines a set of
 * global events that all sub-classes of it handle.
 */
public abstract class BaseActivity extends AppCompatActivity
{
    /**
     * Shared by every instance. It is set from the user's country code in onCreate and on
     * user-info updates, and read through isInstantCallAvailable.
     */
    public static boolean instantCallCountry;

    /**
     * networkState holds exactly one of these values at any time; they are never combined.
     */
    private static final int STATE_ONLINE = 1;
    private static final int STATE_OFFLINE = 2;
    private static final int STATE_RECONNECTING = 4;
    /**
     * Request code for the two-factor screen; onActivityResult consumes it instead of passing it
     * to super.
     */
    private static final int RESULT_2FA = 107;

    /**
     * Starts online, so the first updateNetworkState call changes the UI only if the device is
     * offline or the connection is reconnecting.
     */
    private int networkState = STATE_ONLINE;
    /**
     * When false, showWarning does nothing; setWarningEnabled toggles it and removes any visible
     * panel.
     */
    private boolean warningEnabled = true;
    /**
     * Listens for focus changes in this activity.
     */
    private ViewTreeObserver.OnGlobalFocusChangeListener focusListener = new ViewTreeObserver.OnGlobalFocusChangeListener()
    {
        @Override
        public void onGlobalFocusChanged(View view, View view1)
        {
            // Only the newly focused view matters; a null view means focus was lost and there is
            // nothing to scroll to.
            if (view1 != null)
            {
                scrollToView(view1);
            }
        }
    };

    /**
     * Remembers the last measured keyboard state so the focused view is scrolled only on the
     * hidden-to-visible transition, not on every layout pass.
     */
    private boolean keyboardVisible = false;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
    {
        @Override
        public void onGlobalLayout()
        {
            // The measurement is deferred to a later main-thread message instead of running inside
            // the layout callback.
            getWindow().getDecorView().post(new Runnable()
            {
                @Override
                public void run()
                {
                    Rect r = new Rect();
                    View view = getWindow().getDecorView();
                    if (view != null)
                    {
                        view.getWindowVisibleDisplayFrame(r);
                        int screenHeight = view.getRootView().getHeight();
                        // Height hidden below the visible frame; for example, a 2000 px root view
                        // with a visible bottom of 1200 gives 800.
                        int keypadHeight = screenHeight - r.bottom;

                        // More than 15% of the screen counts as a keyboard: 800 > 300 for that
                        // 2000 px screen, while a 100 px gap stays below the threshold.
                        if (keypadHeight > screenHeight * 0.15)
                        {
                            if (!keyboardVisible)
                            {
                                /* Keyboard is visible, make sure the edittext that has focus
                                   is visible.
                                 */
                                scrollToView(getCurrentFocus());
                            }
                            keyboardVisible = true;
                        }
                        else
                        {
                            keyboardVisible = false;
                        }
                    }
                }
            });
        }
    };

    /**
     * Set in onCreate; the receivers registered through it are unregistered in onDestroy.
     */
    protected LocalBroadcastManager localBroadcastManager;
    /**
     * Created once; while it is non-null, later force-update broadcasts do not build another
     * dialog.
     */
    private BaseRingDialog forceUpdateDialog;
    /**
     * Kept so onResume can dismiss it once the cached call is gone, and so showResumeCallDialog
     * can replace it.
     */
    private BaseRingDialog resumeCallDialog;
    /**
     * One dialog reused by every showProgress call for the activity's lifetime.
     */
    private ProgressDialog progressDialog;
    /**
     * Created lazily by showErrorDialog and released in onStop.
     */
    private MediaPlayer errorSound;
    /**
     * Non-null only while the panel is attached; hideWarning clears it so the next showWarning
     * inflates and places a new panel.
     */
    private TextView warningPanel;
    protected Toolbar toolbar;
    protected SessionManager session;
    protected User user;
    protected RealtimeEventManager networkStatus;
    /**
     * Holds a cache of the current video call if we have started one.
     */
    protected AppCache callManager;
    /**
     * An error dialog requested while not resumed; a non-null pendingMessage marks that one is
     * waiting for onPostResume.
     */
    private String pendingTitle, pendingMessage;
    /**
     * True between onResume and onPause; it gates dialogs that need a visible screen, because the
     * receivers stay registered while paused.
     */
    private boolean pendingFinish, resumed;
    /**
     * Number of outstanding showProgress calls; hideLoading dismisses only when it reaches zero,
     * and any dismissal resets it.
     */
    private int loadingCount;
    /**
     * Listens for session events.
     */
    private BroadcastReceiver sessionReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // A switch on a String compares with equals; the cases match the actions added to the
            // filter in onCreate.
            switch (action)
            {
                case "com.velnevio.ringmd.ACTION_FORCE_UPDATE":
                    // The visible screen shows the update dialog, while a screen in the background
                    // simply finishes.
                    if (resumed)
                    {
                        showForceUpdate(intent.getStringExtra("X_MESSAGE"));
                    }
                    else
                    {
                        finish();
                    }
                    break;
                case "com.velnevio.ringmd.ACTION_NETWORK_STATE_CHANGED":
                    updateNetworkState();
                    break;
                case "com.velnevio.ringmd.ACTION_SIGNED_IN":
                    reloadUser();
                    break;
                case "com.velnevio.ringmd.ACTION_SIGNED_OUT":
                    onSignedOut();
                    break;
                case "com.velnevio.ringmd.ACTION_SIGN_IN_AGAIN":
                    // Only a resumed screen logs out; background screens ignore the broadcast.
                    if (resumed)
                    {
                        onSignInAgain(intent.getStringExtra("X_MESSAGE"));
                    }
                    break;
                case "com.velnevio.ringmd.ACTION_2FA_REQUIRED":
                    if (resumed)
                    {
                        // Like sign-in again, only a resumed screen launches the two-factor flow.
                        startTwoFaActivity();
                    }
            }
        }
    };
    /**
     * Listens for user information updates.
     */
    private BroadcastReceiver userInfoReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            switch (action)
            {
                case "com.velnevio.ringmd.ACTION_USER_INFO_UPDATED":
                    // The previous user is kept so the country can be compared after the reload.
                    User prevUser = user;
                    user = session.getUser();
                    if (user.getCountry() != null)
                    {
                        updateInstantCallCountry(user.getCountry().getCode());
                        // Written only when the new user has a country; otherwise the flag keeps
                        // its earlier value. If the previous user had no country, equals(null)
                        // yields false and the flag becomes true.
                        countryChanged = !user.getCountry().equals(prevUser.getCountry());
                    }
                    break;
            }
        }
    };
    protected boolean countryChanged;

    /**
     * Shows the warning panel with the given text.
     */
    private void showWarning(String warning)
    {
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        // Does nothing when disabled, when there is no content view, or while finishing. The panel
        // is built once, and later calls only change its text.
        if (warningEnabled && content != null && !isFinishing())
        {
            if (warningPanel == null)
            {
                // Where the panel goes depends on an app bar found by id, or on the toolbar's
                // parent when that parent is an app bar.
                AppBarLayout appBar = (AppBarLayout) findViewById(R.id.appbar);
                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                if (appBar == null)
                {
                    if (toolbar != null)
                    {
                        ViewParent parent = toolbar.getParent();
                        if (parent instanceof AppBarLayout)
                        {
                            appBar = (AppBarLayout) parent;
                        }
                    }
                }

                if (appBar != null)
                {
                    // Inflated against the app bar so it gets matching layout params, then
                    // appended after the app bar's existing children.
                    this.warningPanel = (TextView) LayoutInflater.from(this).inflate(R.layout.warning_panel, appBar, false);
                    appBar.addView(this.warningPanel);
                }
                else if (toolbar != null)
                {
                    Drawable toolbarBK = toolbar.getBackground();
                    // A toolbar whose background is a fully transparent ColorDrawable gets the
                    // panel added to the root content view rather than to the toolbar's parent;
                    // hideWarning repeats the same test to find it.
                    if (toolbarBK != null && toolbarBK instanceof ColorDrawable &&
                            (((ColorDrawable) toolbarBK).getColor() == Color.TRANSPARENT))
                    {
                        this.warningPanel = (TextView) LayoutInflater.from(this).inflate(R.layout.warning_panel, content, false);
                        content.addView(this.warningPanel);
                    }
                    else
                    {
                        ViewParent parent = toolbar.getParent();
                        this.warningPanel = (TextView) LayoutInflater.from(this).inflate(R.layout.warning_panel, (ViewGroup)
                                parent, false);

                        // In a LinearLayout the panel goes directly after the toolbar; with the
                        // toolbar at index 0, the panel is inserted at index 1.
                        if (parent instanceof LinearLayout)
                        {
                            LinearLayout layout = (LinearLayout) parent;
                            int index = layout.indexOfChild(toolbar);

                            layout.addView(warningPanel, index + 1);
                        }
                        else if (parent instanceof RelativeLayout)
                        {
                            // Inflating with the RelativeLayout parent yields RelativeLayout
                            // params, which makes this cast hold; the rule places the panel below
                            // the toolbar id.
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                                    warningPanel.getLayoutParams();
                            layoutParams.addRule(RelativeLayout.BELOW, R.id.toolbar);

                            RelativeLayout layout = (RelativeLayout) parent;
                            layout.addView(warningPanel, layoutParams);
                        }
                        else
                        {
                            // For any other parent, the panel is pushed down by the toolbar's
                            // measured height through its top margin. That height is zero if the
                            // toolbar has not been measured yet.
                            ViewGroup.LayoutParams warningLayoutParams = warningPanel.getLayoutParams();
                            if (warningLayoutParams instanceof ViewGroup.MarginLayoutParams)
                            {
                                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) warningLayoutParams;
                                marginLayoutParams.topMargin = toolbar.getMeasuredHeight();
                            }
                            ((ViewGroup) parent).addView(warningPanel, warningLayoutParams);
                        }
                    }
                }
                else
                {
                    // With neither an app bar nor a toolbar, the panel goes straight into the root
                    // content view.
                    this.warningPanel = (TextView) LayoutInflater.from(this).inflate(R.layout.warning_panel, content, false);
                    content.addView(this.warningPanel);
                }
            }
            warningPanel.setText(warning);
        }
    }

    /**
     * Helper method to globally update whether instant call is available in this country.
     */
    public static synchronized void updateInstantCallCountry(String country)
    {
        // Holding the class lock pairs this write with the synchronized read in
        // isInstantCallAvailable and the wait in isInitialized.
        boolean isAvailable = ApiInformation.isInstantCallCountry(country);
        instantCallCountry = isAvailable;
    }

    protected String getPageName()
    {
        // Used as the page name in page-view and button-click analytics; subclasses may override
        // it.
        return getClass().getSimpleName();
    }

    /**
     * Updates the current network state.
     */
    private void updateNetworkState()
    {
        // Offline takes precedence, and showOffline runs only on the transition into offline, not
        // on every broadcast.
        if (!NetworkMonitor.isOnline(this))
        {
            if (networkState != STATE_OFFLINE)
            {
                networkState = STATE_OFFLINE;
                showOffline();
            }
        }
        else
        {
            /* Check if the connection is reconnecting. */
            int state = networkStatus.getConnectionState();
            // When the realtime manager reports connection state 2 or 4, the reconnect warning is
            // refreshed on every call, unlike the offline and online branches, so the countdown
            // text stays current.
            if (state == 4 || state == 2)
            {
                int timeRemaining = networkStatus.getSecondsUntilRetry();
                // For example, 12 seconds left puts 12 into the countdown string; zero or less
                // shows the generic reconnecting text.
                if (timeRemaining > 0)
                {
                    showWarning(String.format(getString(R.string.offline_reconnect_time), timeRemaining));
                }
                else
                {
                    showWarning(getString(R.string.offline_reconnecting));
                }

                onOfflineReconnecting();
                networkState = STATE_RECONNECTING;
            }
            else if (networkState != STATE_ONLINE)
            {
                networkState = STATE_ONLINE;
                onOnline();
            }
        }
    }

    /**
     * Called after every setContentView overload, so the toolbar must be in the layout with id
     * toolbar. The action bar's own title is hidden because setTitle writes titles onto the
     * toolbar itself.
     */
    void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
            ActionBar ab = getSupportActionBar();

            if (ab != null)
            {
                ab.setDisplayShowHomeEnabled(true);
                ab.setDisplayShowTitleEnabled(false);
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setHomeButtonEnabled(true);
            }

            /* Show the logo only if the activity needs it. */
            if (showsLogo())
            {
                // setTitle later clears this logo, so a screen that sets a title shows only the
                // text.
                toolbar.setLogo(R.drawable.logo_title_white);
            }
            toolbar.setTitleTextAppearance(this,
                    R.style.ToolbarAppearance);
            toolbar.setLogoDescription(R.string.app_name);
            FontManager.INSTANCE.applyFontToToolbar(toolbar, "OpenSans-Semibold.ttf");
        }
    }

    /**
     * Tests whether the sign-in activity needs to be launched if the user isn't signed-in.
     */
    protected boolean isSignInRequired()
    {
        // Returning true makes onCreate start the sign-up flow when nobody is logged in.
        return false;
    }

    /**
     * Tests whether this activity should allow the focus change listener.
     */
    protected boolean usesFocusListener()
    {
        // When true, onCreate adds the focus and layout listeners and onDestroy removes them, so
        // an override must return the same value at both times.
        return false;
    }

    /**
     * Tests whether the session should be started when this activity resumes.
     */
    protected boolean isSessionCheckEnabled()
    {
        // Returning false skips session.startSession in onResume.
        return true;
    }

    /**
     * Tests whether this activity needs to handle the page view tracking.
     */
    protected boolean shouldTrackPage()
    {
        // When true, onResume logs a page view on every resume.
        return false;
    }

    /**
     * Tests whether this activity needs to show the logo on the left of the title.
     */
    protected boolean showsLogo()
    {
        // Read once for each initToolbar run.
        return true;
    }

    /**
     * Tests whether to resume an active call if there was one saved from a previous session.
     */
    protected boolean shouldResumeCall()
    {
        // Returning false leaves a cached call untouched in onResume.
        return true;
    }

    protected void onSignedOut()
    {
        // Default reaction to the sign-out broadcast; subclasses may override it to stay open.
        finish();
    }

    public final boolean isActivityResumed()
    {
        // Read by asynchronous callbacks so they skip UI work after the screen has paused.
        return this.resumed;
    }

    /**
     * Notifies that a reconnection is underway.
     */
    protected void onOfflineReconnecting()
    {}

    /**
     * Shows an offline message if we're offline.
     */
    protected void showOffline()
    {
        // Shows the panel only when warnings are enabled; see showWarning.
        showWarning(getString(R.string.offline_title));
    }

    /**
     * Hides the message that indicates that we're offline.
     */
    protected void onOnline()
    {
        hideWarning();
    }

    /**
     * Reloads the user to handle a sign-in event.
     */
    protected void reloadUser()
    {
        // Called on the sign-in broadcast so later reads of user see the signed-in account.
        user = session.getUser();
    }

    protected void trackPageView()
    {
        // Logs the page name only, with no extra parameters.
        trackPage(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // The two-factor result needs no handling; other codes go to super, which lets
            // fragments receive their own results.
            case RESULT_2FA:
                // nothing to do here
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Shared singletons are fetched before anything reads the user or the session.
        session = SessionManager.getInstance(this);
        networkStatus = RealtimeEventManager.getInstance(this);
        callManager = AppCache.getInstance(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // The returned user is dereferenced at once, so session.getUser() must return an object
        // even when signed out.
        user = session.getUser();
        if (user.getCountry() != null)
        {
            updateInstantCallCountry(user.getCountry().getCode());
        }

        /* Register a listener for all interactions with the session. */
        IntentFilter filter = new IntentFilter("com.velnevio.ringmd.ACTION_FORCE_UPDATE");
        filter.addAction("com.velnevio.ringmd.ACTION_NETWORK_STATE_CHANGED");
        filter.addAction("com.velnevio.ringmd.ACTION_SIGNED_IN");
        filter.addAction("com.velnevio.ringmd.ACTION_SIGNED_OUT");
        filter.addAction("com.velnevio.ringmd.ACTION_SIGN_IN_AGAIN");
        filter.addAction("com.velnevio.ringmd.ACTION_2FA_REQUIRED");

        // These receivers stay registered until onDestroy, so broadcasts also arrive while paused;
        // that is why the handlers check resumed.
        localBroadcastManager.registerReceiver(sessionReceiver,
                filter);

        /* Register a listener for all updates to the user. */
        IntentFilter userInfoFilter = new IntentFilter("com.velnevio.ringmd.ACTION_USER_INFO_UPDATED");
        localBroadcastManager.registerReceiver(userInfoReceiver,
                userInfoFilter);

        /* Register our listeners for this view tree so we can handle focus and layout changes. */
        if (usesFocusListener())
        {
            // The listeners are attached to the decor view's tree so they see focus and layout
            // changes anywhere in the window.
            ViewTreeObserver observer = getWindow().getDecorView().getViewTreeObserver();
            observer.addOnGlobalFocusChangeListener(focusListener);
            observer.addOnGlobalLayoutListener(layoutListener);
        }

        /* If sign-in is required and the user is not signed in, show the activity. */
        if (isSignInRequired() && !session.isLoggedIn())
        {
            // Runs only when the subclass demands sign-in; otherwise a signed-out user stays on
            // this screen.
            IntentUtils.startSignUp(this, 0);
        }
        else if (session.isLoggedIn())
        {
            /* If the user is logged in, set the user role tag. */
            AnalyticsTracker.setUserRole(user.getRole(), user.isInstantDoctor());
            AnalyticsTracker.logEvent(String.valueOf(user.getId()));
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registrations in onCreate.
        localBroadcastManager.unregisterReceiver(sessionReceiver);
        localBroadcastManager.unregisterReceiver(userInfoReceiver);

        // A showing dialog is dismissed so it is not left attached to the destroyed window.
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }

        /* If we're using focus changes, remove the listener here. */
        if (usesFocusListener())
        {
            ViewTreeObserver observer = getWindow().getDecorView().getViewTreeObserver();
            observer.removeOnGlobalFocusChangeListener(focusListener);
            observer.removeOnGlobalLayoutListener(layoutListener);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The toolbar's up arrow acts as back.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Cleared here so late callbacks and broadcasts stop showing dialogs.
        this.resumed = false;
        ViewUtils.hideKeyboardFromActivity(this);
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        // The network state is rechecked each time the screen returns to the foreground.
        updateNetworkState();

        // resumed is already true because onResume ran first, so showErrorDialog shows the
        // deferred error and clears pendingMessage.
        if (pendingMessage != null)
        {
            showErrorDialog(pendingTitle, pendingMessage, pendingFinish);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (shouldTrackPage())
        {
            trackPageView();
        }

        /* Start a new session if we need to keep the session up to date. */
        if (session.isLoggedIn() && isSessionCheckEnabled())
        {
            session.startSession(this);
        }

        // Set before the call check so showResumeCallDialog and the request callbacks see the
        // screen as resumed.
        resumed = true;
        /* Present an alert if we have a video call going on. Also, check if the call should be
          ended after the user did not resume it.
       */
        final VideoCallCachedInfo cachedCall = callManager.getCurrentVideoCall();
        // A dialog from an earlier resume is dropped once the call is no longer cached.
        if (resumeCallDialog != null && cachedCall == null)
        {
            resumeCallDialog.dismiss();
            resumeCallDialog = null;
        }
        else if (cachedCall != null)
        {
            if (shouldResumeCall())
            {
                networkStatus.sendVideoCallClosed();

                /* Fetch the initial details for this request. */
                RequestService.fetchRequest(true,
                        cachedCall.callRequestId,
                        false,
                        "online",
                        Provider.isProvider(user) && Provider.isProvider(cachedCall.withUser),
                        new RequestCallback<Request>()
                        {
                            @Override
                            public void onSuccess(Request object, boolean isRequestFinish)
                            {
                                // The response may arrive after the user has left; nothing happens
                                // unless the screen is still resumed and not finishing.
                                if (!isFinishing() && isActivityResumed())
                                {
                                    // A finished or requested call has nothing to resume, so the
                                    // cache is cleared; any other state offers the resume dialog.
                                    if ("finished".equals(object.getState()) ||
                                            "requested".equals(object.getState()))
                                    {
                                        callManager.clearVideoCall();
                                    }
                                    else
                                    {
                                        showResumeCallDialog(cachedCall);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(String errorDetails)
                            {
                                if (!isFinishing() && isActivityResumed())
                                {
                                    // On failure the state is unknown, and the dialog is offered
                                    // anyway.
                                    showResumeCallDialog(cachedCall);
                                }
                            }
                        });
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The player is released whenever the screen stops; showErrorDialog recreates it on
        // demand.
        if (errorSound != null)
        {
            errorSound.release();
            errorSound = null;
        }
    }

    /**
     * Helper method to show or hide the keyboard.
     */
    public void showKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the current state, so calling it while the keyboard is shown hides
        // it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Shows a loading dialog with the default loading message.
     */
    public final void showLoading()
    {
        // Passing null makes showProgress use the default loading text.
        showLoadingMessage(null);
    }

    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        // Each setContentView overload runs initToolbar after the layout is in place, so the
        // toolbar can be found by id.
        initToolbar();
    }

    public boolean isActive()
    {
        // The same test the asynchronous callbacks apply inline.
        return !isFinishing() && this.resumed;
    }

    /**
     * Enables or disables the warning panel.
     */
    public void setWarningEnabled(boolean enabled)
    {
        // Re-enabling does not bring back a panel; the next network change or reconnect shows it.
        this.warningEnabled = enabled;
        /* If we're disabling the warning bar and there is an active one, hide it. */
        if (!enabled)
        {
            hideWarning();
        }
    }

    private void hideWarning()
    {
        /* Remove the warning panel from the view it was added to. */
        if (warningPanel != null)
        {
            // Checks the same candidates as showWarning so the panel is removed from the parent it
            // was added to. While finishing, the reference is kept.
            ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
            if (content != null && !isFinishing())
            {
                // AppBarLayout is a LinearLayout, so it fits this variable.
                LinearLayout appBar = (AppBarLayout) findViewById(R.id.appbar);
                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                if (appBar == null)
                {
                    if (toolbar != null)
                    {
                        ViewParent parent = toolbar.getParent();
                        if (parent instanceof AppBarLayout)
                        {
                            appBar = (AppBarLayout) parent;
                        }
                    }
                }

                if (appBar != null)
                {
                    appBar.removeView(warningPanel);
                }
                else if (toolbar != null)
                {
                    Drawable toolbarBK = toolbar.getBackground();
                    if (toolbarBK != null && toolbarBK instanceof ColorDrawable &&
                            (((ColorDrawable) toolbarBK).getColor() == Color.TRANSPARENT))
                    {
                        // The transparent-toolbar case placed the panel in the root content view.
                        content.removeView(warningPanel);
                    }
                    else
                    {
                        ViewParent parent = toolbar.getParent();
                        ((ViewGroup) parent).removeView(warningPanel);
                    }
                }
                else
                {
                    content.removeView(warningPanel);
                }

                // Cleared so the next showWarning builds and attaches a new panel.
                warningPanel = null;
            }
        }
    }

    private void startTwoFaActivity()
    {
        Intent i = new Intent(this, TwoFaActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing two-factor screen in the task instead of
        // stacking another one.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(i, RESULT_2FA);
    }

    private void showResumeCallDialog(final VideoCallCachedInfo cachedCall)
    {
        // resumed is checked again because this method is reached from asynchronous callbacks.
        if (cachedCall != null && resumed)
        {
            // A previous dialog is dismissed first so only one resume prompt is showing.
            if (resumeCallDialog != null)
            {
                resumeCallDialog.dismiss();
            }

            resumeCallDialog = new BaseRingDialog();
            // Not cancelable, so the user has to pick resume or cancel.
            resumeCallDialog.setCancelable(false);
            resumeCallDialog.setStyle(DialogFragment.STYLE_NO_TITLE);
            resumeCallDialog.setMessage(R.string.video_call_resume);
            resumeCallDialog.setPositiveButton(R.string.ok, new BaseRingDialog.ButtonClickListener()
            {
                @Override
                public void onClick(DialogFragment dialog, int which)
                {
                    AnalyticsTracker.logButtonClick("Resume the call", getPageName());

                    // The extras carry the cached call's partner, ids, start time and content type
                    // to the call screen.
                    Intent video = new Intent(BaseActivity.this,
                            VideoCallActivity.class);
                    video.putExtra("X_USER",
                            cachedCall.withUser);
                    video.putExtra("X_VIDEO_CALL_ID",
                            cachedCall.videoCallId);
                    video.putExtra("X_APPOINTMENT_ID",
                            cachedCall.callRequestId);
                    video.putExtra("X_TIME",
                            cachedCall.callTime);
                    video.putExtra("X_CONTENT_TYPE",
                            cachedCall.callType);
                    startActivity(video);
                }
            }, true);

            // Cancel clears the cached call and archives its conversation through
            // CallEndClickListener.
            resumeCallDialog.setNegativeButton(R.string.cancel, new CallEndClickListener(BaseActivity.this, cachedCall), true);
            // State loss is allowed because a callback may show the dialog close to a lifecycle
            // change.
            resumeCallDialog.showAllowingStateLoss(getSupportFragmentManager(),
                    "BaseRingDialog_video_call_resume");
        }
    }

    protected void setSubtitle(CharSequence subtitle){
        // Without a toolbar, the subtitle is dropped.
        if(toolbar != null) {
            toolbar.setSubtitle(subtitle);
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        super.setContentView(view,
                params);
        initToolbar();
    }

    @Override
    public void setContentView(View view)
    {
        super.setContentView(view);
        initToolbar();
    }

    @Override
    public void setTitle(int titleId)
    {
        // Routed through setTitle(CharSequence) so the toolbar, when present, receives the text.
        setTitle(getString(titleId));
    }

    /**
     * Show a loading dialog with a custom message.
     */
    public final void showLoadingMessage(String messageId)
    {
        // The argument is used as message text, not as a resource id; null falls back to the
        // default loading text.
        showProgress(messageId, true, null);
    }

    /**
     * Show a cancelable loading dialog that notifies the given listener when dismissed.
     */
    public final void showLoadingThenDismiss(DialogInterface.OnDismissListener dismissListener)
    {
        // Cancelable, so the back button can dismiss it and reach the listener.
        showProgress(null, true, dismissListener);
    }

    /**
     * Shows a loading dialog that may or may not be cancelable.
     */
    public final void showCancelableLoading(boolean cancelable){
        // Uses the default loading text with no dismiss callback.
        showProgress(null, cancelable, null);
    }

    /**
     * One ProgressDialog is reused for the activity's lifetime. The dismiss listener is attached
     * on every call, so the latest caller's listener is the one notified.
     */
    private void showProgress(String message, boolean cancelable, final DialogInterface.OnDismissListener dismissListener)
    {
        // A finishing activity never shows the dialog, and the counter is not incremented.
        if (!isFinishing())
        {
            if (progressDialog == null)
            {
                progressDialog = new ProgressDialog(this);
                // Touches outside never dismiss it; whether back cancels is set on each call.
                progressDialog.setCanceledOnTouchOutside(false);
            }
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    // Any dismissal, including a user cancel, resets the count, so the next show
                    // starts counting from one.
                    loadingCount = 0;
                    if (dismissListener != null)
                    {
                        dismissListener.onDismiss(dialog);
                    }
                }
            });

            progressDialog.setCancelable(cancelable);
            if (message == null)
            {
                progressDialog.setMessage(getString(R.string.prompt_loading));
            }
            else
            {
                progressDialog.setMessage(message);
            }

            // Each call adds one; after two showLoading calls, two hideLoading calls are needed
            // before the dialog closes.
            loadingCount++;
            if (!progressDialog.isShowing())
            {
                progressDialog.show();
            }
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        if (toolbar != null) {
            toolbar.setTitle(title);
            // Setting a title removes the logo, so a titled screen never shows both.
            toolbar.setLogo(null);
        }
        else {
            // Without a toolbar, the platform title is used.
            super.setTitle(title);
        }
    }

    /**
     * Updates the current progress on the screen.
     */
    public final void updateLoadingProgress(int progress)
    {
        // Only a showing dialog is updated; 40 becomes the argument of the progress string.
        if (progressDialog != null && progressDialog.isShowing())
        {
            String text = getString(R.string.prompt_loading_progress, progress);
            progressDialog.setMessage(text);
        }
    }

    protected final void logOut(final String message)
    {
        // The outcome of the request doesn't change the flow: success and failure both end in a
        // local sign-out.
        showLoadingMessage(getString(R.string.prompt_logging_out));
        UserRequests.logoutUser(new RequestCallback<Boolean>()
        {
            @Override
            public void onSuccess(Boolean object, boolean isRequestFinish)
            {
                finishLogout();
            }

            @Override
            public void onFailure(String errorDetails)
            {
                finishLogout();
            }

            void finishLogout()
            {
                // Skips the toast and the local sign-out if the screen is already finishing.
                if (!isFinishing())
                {
                    if (message != null)
                    {
                        Toast.makeText(BaseActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                    // Balances the showLoadingMessage call before the session is signed out.
                    hideLoading();
                    session.signOut(BaseActivity.this, null);
                }
            }
        });
    }

    /**
     * hides the currently active loading dialog if we have any.
     */
    public final void hideLoading()
    {
        // The count never goes below zero, so extra calls are harmless.
        if (loadingCount > 0)
        {
            loadingCount -= 1;
        }

        // With a count of 2, the first call leaves 1 and keeps the dialog; the second reaches 0
        // and dismisses it.
        if (loadingCount == 0 && !isFinishing() && progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
    }

    /**
     * Returns the shown dialog, or null when it was deferred until the next resume.
     */
    public final BaseRingDialog showErrorDialog(final String title, final String message, final boolean finishOnDismiss)
    {
        BaseRingDialog errorDialog = null;
        if (!isFinishing() && isActivityResumed())
        {
            errorDialog = new BaseRingDialog();
            // An empty or null title shows a dialog with only a message.
            if (!TextUtils.isEmpty(title))
            {
                errorDialog.setTitle(title);
            }
            errorDialog.setMessage(message);
            errorDialog.setPositiveButton(android.R.string.ok, new BaseRingDialog.ButtonClickListener()
            {
                @Override
                public void onClick(DialogFragment dialog, int which)
                {
                    if (finishOnDismiss)
                    {
                        finish();
                    }
                }
            }, true);

            // With finishOnDismiss, the screen closes whether the dialog is closed by its button
            // or dismissed some other way.
            if (finishOnDismiss)
            {
                errorDialog.setOnDismissListener(new BaseRingDialog.OnDismissListener()
                {
                    @Override
                    public void onDismissed(DialogFragment dialog)
                    {
                        finish();
                    }
                });
            }

            /* Play a sound that indicates an error happened. */
            if (errorSound == null)
            {
                // Before Lollipop the player uses default audio. Later versions use a fresh audio
                // session with notification-style attributes, falling back to default creation if
                // no session id can be generated.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                {
                    errorSound = MediaPlayer.create(this, R.raw.error);
                }
                else
                {
                    AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                    int audioSessionId = audioManager.generateAudioSessionId();
                    if (audioSessionId == AudioManager.ERROR)
                    {
                        errorSound = MediaPlayer.create(this, R.raw.error);
                    }
                    else
                    {
                        errorSound = MediaPlayer.create(this,
                                R.raw.error,
                                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(),
                                audioSessionId);
                    }
                }
            }

            // A sound still playing from an earlier error is not restarted.
            if (!errorSound.isPlaying())
            {
                errorSound.start();
            }
            // The tag includes the title, so dialogs with different titles get distinct tags.
            errorDialog.showAllowingStateLoss(getSupportFragmentManager(), "BaseRingDialog_err_" + title);
            // Showing clears any deferred message so onPostResume will not replay it.
            this.pendingMessage = null;
        }
        else
        {
            // Only the most recent deferred error is kept; earlier ones are overwritten.
            pendingTitle = title;
            pendingMessage = message;
            pendingFinish = finishOnDismiss;
        }

        return errorDialog;
    }

    /**
     * Shows a dialog that notifies that the app needs to be updated to continue.
     */
    private void showForceUpdate(String message)
    {
        // Only the first force-update broadcast builds a dialog; later ones are ignored while the
        // field is set.
        if (forceUpdateDialog == null)
        {
            forceUpdateDialog = new BaseRingDialog();
            // A server-supplied message takes priority over the built-in upgrade text.
            if (message != null)
            {
                forceUpdateDialog.setMessage(message);
            }
            else
            {
                forceUpdateDialog.setMessage(R.string.msg_must_upgrade);
            }

            // Not cancelable, so the only exits are the two buttons, and both finish the screen.
            forceUpdateDialog.setCancelable(false);
            forceUpdateDialog.setPositiveButton(R.string.upgrade, new BaseRingDialog.ButtonClickListener()
            {
                @Override
                public void onClick(DialogFragment dialog, int which)
                {
                    try
                    {
                        // Opens the store app for this package, falling back to the store's web
                        // page when no app handles the market scheme.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + getPackageName())));
                    }
                    catch (ActivityNotFoundException anf)
                    {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                    }
                    finish();
                }
            }, true);
            forceUpdateDialog.setNegativeButton(android.R.string.cancel, new BaseRingDialog.ButtonClickListener()
            {
                @Override
                public void onClick(DialogFragment dialog, int which)
                {
                    finish();
                }
            }, true);
            forceUpdateDialog.showAllowingStateLoss(getSupportFragmentManager(), "force_update");
        }
    }

    protected boolean requireApproval(int requestCode, boolean finishOnFail)
    {
        // The user is reloaded so the approval check uses the latest session data.
        user = session.getUser();
        if (!user.isApproved())
        {
            // An unapproved user must be a Provider here, or the cast fails.
            if (((Provider) user).isDocumentsUploaded())
            {
                // Documents are in but approval is pending, so only an explanation is shown.
                showErrorDialog(null, getString(R.string.account_not_approved_for_feature), finishOnFail);
            }
            else
            {
                // The request code is passed along so the documents screen knows which feature
                // asked.
                Intent missingIntent = new Intent(this,
                        MissingDocumentsActivity.class);
                missingIntent.putExtra("X_CONTENT",
                        requestCode);

                startActivity(missingIntent);
                if (finishOnFail)
                {
                    finish();
                }
            }
        }
        // Reports approval after any dialog or navigation has been started.
        return user.isApproved();
    }

    /**
     * Handles sign in again event.
     */
    protected void onSignInAgain(String message)
    {
        // By default, being asked to sign in again logs out and shows the message as a toast.
        logOut(message);
    }

    /**
     * Helper methods to show, hide the home button of the toolbar.
     */
    protected void setHomeEnabled(boolean enable)
    {
        // Does nothing before a toolbar has been installed as the action bar.
        ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            ab.setDisplayHomeAsUpEnabled(enable);
            ab.setHomeButtonEnabled(enable);
        }
    }

    /**
     * scrolls to a view in a view tree that is inside a ScrollView.
     */
    private void scrollToView(View view)
    {
        if (view == null)
        {
            return;
        }

        View currentView = view;
        // y accumulates the target's top offset relative to the scroll view's content.
        int y = 0;
        while (true)
        {
            ViewParent parent = currentView.getParent();
            if (parent == null)
            {
                break;
            }

            // Only the nearest ScrollView ancestor is used.
            if (parent instanceof ScrollView)
            {
                ScrollView scrollView = (ScrollView) parent;

                // The scroll view is the first parent in the parent chain
                int top = y - scrollView.getScrollY();
                int bottom = top + view.getHeight();
                if (top < 0 || bottom >= scrollView.getHeight())
                {
                    // Target view is not visible, scroll to it
                    int offset = (scrollView.getHeight() - view.getHeight()) / 2;
                    scrollView.scrollTo(scrollView.getScrollX(), y - offset);
                }
                break;
            }
            else if (View.class.isAssignableFrom(parent.getClass()))
            {
                // Not the scroll view, accumulate the y offset of the current view in the view hierarchy
                y += currentView.getTop();
                currentView = (View) parent;
            }
            else
            {
                // A parent that is not a View, such as the window's view root, ends the search
                // without scrolling.
                break;
            }
        }
    }

    public void hideKeyboard(IBinder windowToken)
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The token must belong to a window that holds focus for the keyboard to close.
        imm.hideSoftInputFromWindow(windowToken,
                0);
    }

    protected void trackPage(HashMap<String, String> extraParams)
    {
        if (extraParams == null)
        {
            // Without a caller map, a new one is created; a supplied map is changed in place.
            extraParams = AnalyticsTracker.newParamMap();
        }
        extraParams.put("Page name", getPageName());
        AnalyticsTracker.logEventWithParams("View page", extraParams);
    }

    /**
     * Tests whether instant call is available for the current user's country.
     */
    public static synchronized boolean isInstantCallAvailable()
    {
        // Synchronized with updateInstantCallCountry, so it reads the latest value.
        return instantCallCountry;
    }

    public static boolean isInitialized()
    {
        /* Waits for any running synchronized update of the shared state. */
        synchronized (BaseActivity.class) {}
        // Always true; the call only signals that any update holding the lock has finished.
        return true;
    }
}
