/*
 * Start screen that plays a logo animation, runs startup loads, then either shows a three-page
 * intro or hands off to the call, home or role-selection screen. The pendingLoads counter is
 * raised once per step: the animation, the country-code load and the API-information load. Each
 * step's completion path calls continueStartup, and the call that brings the counter to zero or
 * below decides what comes next. On an incoming-call intent the window is shown over the lock
 * screen and startup moves on at once. IntroFragment hosts a ViewPager of IntroPageFragment pages,
 * and its last button calls back into leaveStartScreen.
 */
package com.velnevio.ringmd.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.api.NoOpCallback;
import app.api.ReferenceDataLoader;
import app.api.RequestCallback;
import app.api.UserRequests;
import app.cache.UnitPreferences;
import app.util.AnalyticsTracker;
import app.util.IntentUtils;
import app.util.ResourceHelper;
import app.util.ViewUtils;

import com.velnevio.ringmd.customview.pageindicator.CirclePageIndicator;
import com.velnevio.ringmd.datamodel.model.ApiInformation;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.account.SelectRoleActivity;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.base.BaseFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MainActivity extends BaseActivity implements Animation.AnimationListener {

    /**
     * True when the launching intent's action is the incoming-call action. Then the layout and
     * animation are skipped, the window flags change, and the intro can never show.
     */
    private boolean incomingCallFlag;

    // Set once the call path has started its screen: the loads that finish later open none again.
    private boolean callScreenStarted;

    // Startup steps still running; the next screen opens when it drops to zero.
    private int pendingLoads;
    /**
     * Intro host from the layout. It stays null on the call path, which leaveStartScreen checks
     * before reading its visibility.
     */
    private FrameLayout introContainer;

    /**
     * Closes this screen when the guest-user broadcast arrives. It is registered at the end of
     * onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver guestUserReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View decorView = getWindow().getDecorView();
        // Lays the content out behind the system bars and dims them, so the start screen fills the
        // display.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LOW_PROFILE);

        // Applies the stored language before any layout is inflated, so the views below use that
        // locale.
        String currentLanguage = UnitPreferences.getLanguage();
        ViewUtils.setAppLocale(this, currentLanguage);

        String intentAction = getIntent().getAction();
        incomingCallFlag = "com.velnevio.ringmd.ACTION_INCOMING_CALL".equals(intentAction);
        if (incomingCallFlag) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // There is no animation step here, so the counter drops from 0 to -1 and startup moves
            // on before any load has finished. The loads started below still change the counter
            // afterwards, but open no screen again.
            continueStartup();
        } else {
            setContentView(R.layout.main_activity_layout);
            introContainer = (FrameLayout) findViewById(R.id.intro);
            // Counts the logo animation as one startup step, which onAnimationEnd releases. With
            // the two loads from startLoading the counter reaches 3, and only the third release,
            // in any order, brings it to zero and moves on.
            ++pendingLoads;
            ImageView logo = (ImageView) findViewById(R.id.ringmd_logo);
            playLogoAnimation(logo);
        }
        // Starts the country-code and API-information steps, each raising the counter before its
        // request goes out.
        startLoading();
        AnalyticsTracker.logEventWithParams("Open app", AnalyticsTracker.newParamMap());

        IntentFilter guestUserActionFilter = new IntentFilter("com.velnevio.ringmd.ACTION_GUEST_USER");
        localBroadcastManager.registerReceiver(guestUserReceiver, guestUserActionFilter);
    }

    @Override
    protected boolean isSessionCheckEnabled() {
        return false;
    }

    @Override
    protected boolean shouldResumeCall() {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(guestUserReceiver);
    }

    @Override
    protected void onSignedOut() {
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that the logged-out branch of leaveStartScreen copies the newest intent.
        setIntent(intent);
        startLoading();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the session holds this screen only while it
        // is in the foreground.
        session.unregisterActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        session.registerActivity(this, null);
    }

    private void startLoading() {
        loadAll();
    }

    private void loadAll() {
        loadStartupData();
        loadApiInformation();
    }

    private void loadStartupData() {
        // This step belongs to the country-code load, whose callback releases it on success or
        // failure.
        ++pendingLoads;
        loadCountryCode();
        // A logged-in user gets a profile refresh, and a logged-out user gets reference lists
        // preloaded instead. Neither branch touches the counter.
        if (session.isLoggedIn()) {
            user = session.getCurrentUser();
            UserRequests.updateUserInfo(false, user, new NoOpCallback<User>() {
                @Override
                public void onSuccess(User user, boolean isRequestFinish) {
                    if (isFinishing()) {
                        return;
                    }
                    // Only the delivery flagged as finished replaces the cached user; earlier
                    // deliveries are ignored.
                    if (isRequestFinish) {
                        MainActivity.this.user = user;
                    }
                }
            });
        } else {
            // These three loads use no-op callbacks, so startup neither waits for them nor reads
            // their results.
            loadCountries();
            loadLanguages();
            loadSpecialities();
        }
    }

    /**
     * Releases one startup step, and the last one decides between the intro and leaving. Does
     * nothing once the screen is finishing or has started the call screen.
     */
    private void continueStartup() {
        if (isFinishing() || callScreenStarted) {
            return;
        }
        --pendingLoads;
        // Uses <= rather than == because the call path starts at 0 and its first call leaves -1,
        // which must still lead on.
        if (pendingLoads <= 0) {
            // The intro shows only outside the call path, when the API information enables it and
            // no tutorial marker is stored yet.
            boolean isFirstVisit = !incomingCallFlag && ApiInformation.is_show_tutorials_screen() && UnitPreferences.getTutorialMarker() == null;
            if (isFirstVisit) {
                // This screen stays open under the intro; the last page of IntroFragment calls
                // leaveStartScreen.
                introContainer.setVisibility(View.VISIBLE);
                IntroFragment introFragment = new IntroFragment();
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.intro, introFragment, "IntroFragment");
                fragmentTransaction.commitAllowingStateLoss();
                // Hides the logo through post, so the change runs on the view's message queue
                // after this method returns.
                final ImageView logo = (ImageView) findViewById(R.id.ringmd_logo);
                logo.post(new Runnable() {
                    @Override
                    public void run() {
                        logo.setVisibility(View.INVISIBLE);
                        logo.setAlpha(0);
                    }
                });
            } else {
                leaveStartScreen();
            }
        }
    }

    // Leaves the start screen for the screen that fits the intent and login state.
    void leaveStartScreen() {
        // IntentUtils decides whether the launching intent leads to its own screen; when it does,
        // this screen only closes.
        if (IntentUtils.handleIncomingIntent(this, incomingCallFlag, false)) {
            if (incomingCallFlag) {
                // Set before the delayed finish, so startup loads that finish within the next 200
                // ms open nothing else.
                callScreenStarted = true;
                new Handler().postDelayed(() -> {
                    finish();
                    // Passing 0, 0 removes the closing transition animation.
                    overridePendingTransition(0, 0);
                }, 200L);
            } else {
                finish();
            }
        } else if (session.isLoggedIn()) {
            // A logged-in user without a handled intent goes to the home screen class that
            // IntentUtils picks.
            startActivity(new Intent(this, IntentUtils.getHomeActivityClass(this)));
            finish();
        } else {
            boolean introVisible = introContainer != null && introContainer.getVisibility() == View.VISIBLE;
            Intent startIntent = new Intent(getIntent());
            startIntent.setClass(this, SelectRoleActivity.class);
            // SINGLE_TOP with CLEAR_TOP reuses a running SelectRoleActivity, delivering the intent
            // to it, and drops activities above it.
            startIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(startIntent);
            // While the intro is showing, this screen stays open beneath role selection instead of
            // finishing.
            if (!introVisible) {
                finish();
            }
        }
    }

    private void loadCountryCode() {
        ReferenceDataLoader.loadCountryCode(new RequestCallback<String>() {
            @Override
            public void onSuccess(String result, boolean isRequestFinish) {
                // Only the finished delivery releases the step. A failure releases it too, so a
                // failed lookup still lets startup move on.
                if (isRequestFinish) {
                    proceed();
                }
            }

            @Override
            public void onFailure(String error) {
                proceed();
            }

            private void proceed() {
                if (!isFinishing()) {
                    continueStartup();
                }
            }
        });
    }

    private void loadLanguages() {
        ReferenceDataLoader.loadLanguages(new NoOpCallback<>());
    }

    private void loadSpecialities() {
        ReferenceDataLoader.loadSpecialities(true, null, new NoOpCallback());
    }

    private void loadApiInformation() {
        // Raises the counter for the API-information step, whose success handler releases it.
        // continueStartup reads ApiInformation.is_show_tutorials_screen afterwards.
        ++pendingLoads;
        ReferenceDataLoader.loadApiInformation(new RequestCallback<ApiInformation>() {
            private boolean released;

            @Override
            public void onSuccess(ApiInformation result, boolean isRequestFinish) {
                proceed();
            }

            @Override
            public void onFailure(String error) {
            }

            private void proceed() {
                // released lets this load release its step at most once, even if onSuccess is
                // delivered more than once.
                if (!isFinishing() && !released) {
                    released = true;
                    continueStartup();
                }
            }
        });
    }

    private void loadCountries() {
        ReferenceDataLoader.loadCountries(new NoOpCallback<>());
    }

    @Override
    protected void reloadUser() {
        finish();
    }

    protected void playLogoAnimation(ImageView logo) {
        // The activity itself is the listener, so the end of this animation calls continueStartup
        // and releases the step raised in onCreate.
        Animation startAnimation = AnimationUtils.loadAnimation(this, R.anim.app_logo_animation);
        startAnimation.setAnimationListener(this);
        logo.setAnimation(startAnimation);
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        continueStartup();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * Intro overlay added by continueStartup. One button advances the pager and, on the last page,
     * ends the start screen.
     */
    public static class IntroFragment extends BaseFragment implements View.OnClickListener {

        private Button startButton;
        private ViewPager pager;
        private CirclePageIndicator pageIndicator;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.intro, container, false);
            startButton = (Button) rootView.findViewById(R.id.start_btn);
            startButton.setOnClickListener(this);

            pager = (ViewPager) rootView.findViewById(R.id.pager);
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // PAGE_COUNT - 1 is index 2, the last of three pages. Every other page shows
                    // the outlined Next style, and the last shows the filled Start style.
                    if (position != IntroPagerAdapter.PAGE_COUNT - 1) {
                        startButton.setText(R.string.prompt_next);
                        startButton.setTextColor(ResourceHelper.getColorCompat(getResources(), R.color.primary));
                        startButton.setBackgroundResource(R.drawable.btn_pill_red_border);
                    } else {
                        startButton.setText(R.string.start);
                        startButton.setBackgroundResource(R.drawable.btn_pill_red);
                        startButton.setTextColor(Color.WHITE);
                    }
                }
            });
            pager.setAdapter(new IntroPagerAdapter(getChildFragmentManager()));

            pageIndicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);
            pageIndicator.setViewPager(pager);

            return rootView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            pager = null;
            pageIndicator = null;
        }

        @Override
        public void onClick(View v) {
            // On the last page the marker is written through callManager and the host is told to
            // leave. getActivity is cast, so this fragment needs MainActivity as its host.
            if (pager.getCurrentItem() == IntroPagerAdapter.PAGE_COUNT - 1) {
                ((MainActivity) getActivity()).callManager.putCustom("tutorial", "marker", "shown");
                ((MainActivity) getActivity()).leaveStartScreen();
            } else {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        }

        /**
         * Keeps each page it creates, so a position is built at most once per adapter instance.
         */
        static class IntroPagerAdapter extends FragmentPagerAdapter {

            private static int PAGE_COUNT = 3;

            /**
             * Indexed by position 0 to PAGE_COUNT - 1; getItem fills a slot on its first request.
             */
            private IntroPageFragment[] pages = new IntroPageFragment[PAGE_COUNT];

            IntroPagerAdapter(FragmentManager fm) {
                super(fm);
            }

            @Override
            public int getCount() {
                return PAGE_COUNT;
            }

            @Override
            public IntroPageFragment getItem(int position) {
                if (pages[position] == null) {
                    pages[position] = IntroPageFragment.newInstance(position);
                }
                return pages[position];
            }
        }

        /**
         * One intro page whose title, text and image are chosen by the index passed through
         * newInstance.
         */
        public static class IntroPageFragment extends Fragment {

            private int pageIndex;

            /**
             * Stores the index in the arguments under "page", which onCreate reads back.
             */
            static IntroPageFragment newInstance(int pageIndex) {
                IntroPageFragment fragment = new IntroPageFragment();
                Bundle args = new Bundle();
                args.putInt("page", pageIndex);
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                pageIndex = getArguments().getInt("page");
            }

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                View rootView = inflater.inflate(R.layout.intro_page, container, false);

                TextView titleTxt = (TextView) rootView.findViewById(R.id.intro_title_txt);
                TextView descriptionTxt = (TextView) rootView.findViewById(R.id.intro_description_txt);
                ImageView tutorialView = (ImageView) rootView.findViewById(R.id.tutorial_view);

                // Index 0, 1 or 2 picks the matching strings and image. Any other index leaves the
                // layout's texts and keeps drawable at 0.
                int drawable = 0;
                switch (pageIndex) {
                    case 0:
                        titleTxt.setText(R.string.intro_0);
                        descriptionTxt.setText(ResourceHelper.getCleanString(getResources(), R.string.intro_description_0));
                        drawable = R.drawable.intro_0;
                        break;
                    case 1:
                        titleTxt.setText(R.string.intro_1);
                        descriptionTxt.setText(ResourceHelper.getCleanString(getResources(), R.string.intro_description_1));
                        drawable = R.drawable.intro_1;
                        break;
                    case 2:
                        titleTxt.setText(R.string.intro_2);
                        descriptionTxt.setText(ResourceHelper.getCleanString(getResources(), R.string.intro_description_2));
                        drawable = R.drawable.intro_2;
                        break;
                }
                String imageUrl = "drawable://" + drawable;
                ImageLoader.getInstance().displayImage(imageUrl, tutorialView, ViewUtils.getDefaultDisplayOptions());

                return rootView;
            }
        }
    }
}
