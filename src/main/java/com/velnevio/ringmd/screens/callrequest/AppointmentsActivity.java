/*
 * Shows the user's appointments as swipeable tabs, where the number and order of tabs depend on
 * the user's role. Before that, it forwards the launching intent to a video call, a patient
 * profile, a result entry screen or an appointment detail screen. onCreate fixes the tab indices
 * and titles, then calls openRequestedScreen. A later onResume builds the pager adapter once,
 * opens the tab flagged in the intent and starts relaying page changes to registered listeners.
 * The adapter records each fragment it instantiates by position, so updateHowItWorksScreen can
 * check whether the lists are empty and swap the tabs for a role-specific explanation.
 */
package com.velnevio.ringmd.screens.callrequest;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.api.NotificationService;
import app.api.ReferenceDataLoader;
import app.util.AnalyticsTracker;
import app.util.FontManager;
import app.util.IntentUtils;

import com.google.android.material.tabs.TabLayout;
import com.velnevio.ringmd.application.RingApplication;
import com.velnevio.ringmd.customview.RingTextView;
import com.velnevio.ringmd.datamodel.model.Request;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.base.BaseFragment;
import com.velnevio.ringmd.screens.base.DrawerActivity;
import com.velnevio.ringmd.screens.conversation.VideoCallActivity;
import com.velnevio.ringmd.screens.patientprofile.PatientProfileActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AppointmentsActivity extends DrawerActivity
{
    /**
     * Bound to an adapter only in onResume, so until the tabs are built the pager has no pages.
     */
    private ViewPager pager;
    /**
     * Null until the first tab build in onResume. updateHowItWorksScreen dereferences it, so it
     * must not run before then.
     */
    private AppointmentsPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    /**
     * Tab labels in page order. Their length is the page count, and each label also serves as the
     * intent extra key that onResume checks to pick the initial tab.
     */
    private String[] tabTitles;

    /**
     * Set in onCreate. It decides whether updateHowItWorksScreen shows the patient or the provider
     * explanation.
     */
    private boolean isProvider;
    private View patientHowItWorksView;
    private View providerHowItWorksView;
    /**
     * When true, and the user is an instant doctor with instant calls available, onResume sends
     * the user home and finishes instead of showing the tabs.
     */
    private boolean needsRedirect;

    /**
     * Set in onCreate from the role, and shared by every instance, so the last onCreate wins. -1
     * means the tab does not exist: purchasedTab is -1 for instant doctors and for the default
     * role. The adapter and updateHowItWorksScreen look up tabs through these values.
     */
    public static int purchasedTab, scheduledTab, completedTab;
    /**
     * Listeners are called in registration order on each page selection. addPageSelectionListener
     * keeps duplicates out.
     */
    private List<AppointmentsTabListener> pageSelectionListeners = new ArrayList<>();

    private final ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener()
    {
        @Override
        public void onPageSelected(int position)
        {
            super.onPageSelected(position);
            // Listeners must not register from inside onTabChanged, because adding to the
            // ArrayList during this iteration makes its iterator throw.
            for (Iterator iterator = pageSelectionListeners.iterator(); iterator.hasNext(); )
            {
                AppointmentsActivity.AppointmentsTabListener listener = (AppointmentsActivity.AppointmentsTabListener) iterator.next();
                listener.onTabChanged(position);
            }
        }
    };

    protected boolean hasTabs()
    {
        return true;
    }

    /**
     * Opens the screen requested by the launching intent.
     */
    private void openRequestedScreen()
    {
        // The choice runs in this order: a pending call, then a request or appointment handled per
        // role. If neither id is positive, nothing is opened and the tabs are the only content.
        Intent intent = getIntent();
        boolean isNewlyCompleted = intent.getBooleanExtra("X_IS_IS_NEWLY_COMPLETED", false);
        String sessionType = intent.getStringExtra("X_SESSION_TYPE");
        // The default of -1 means no call. Because the test below is >= 0, an id of 0 still counts
        // as a call.
        long videoCallId = intent.getLongExtra("X_VIDEO_CALL_ID", -1);

        // A call that has just completed is not reopened. For example, id 5 with the
        // newly-completed flag skips the call and goes on to the request and appointment handling.
        if (videoCallId >= 0 && !isNewlyCompleted)
        {
            Intent videoCallIntent = new Intent(AppointmentsActivity.this, VideoCallActivity.class);
            // The call screen receives every extra of the launching intent under the same keys.
            videoCallIntent.putExtras(intent);
            startActivity(videoCallIntent);
            // Resetting to 0 means the resume right after onCreate only advances drawerMode to 1.
            // The tabs are then built on the resume after the user returns.
            drawerMode = 0;
        }
        else
        {
            // extract user from the launching intent
            User intentUser = intent.getParcelableExtra("X_USER");
            long requestId = intent.getLongExtra("X_REQUEST_ID", -1);
            long appointmentId = intent.getLongExtra("X_APPOINTMENT_ID", -1);

            // The role is taken from the signed-in user, while intentUser only supplies the
            // patient id passed on.
            if (requestId > 0 || appointmentId > 0)
                if (Provider.isProvider(user))
                {
                    if (RingApplication.getApiInformation().site.ui_enable_prescription)
                    {
                        // Only a doctor whose session has just completed goes to result entry, and
                        // only when the site enables prescriptions. Unlike the other branches,
                        // this path leaves drawerMode unchanged. Everyone else reaches the patient
                        // profile.
                        if ("doctor".equals(user.getRole()) && isNewlyCompleted)
                            openResultScreen(true, requestId, true, videoCallId, intentUser.getId(), sessionType);
                        else
                            openPatientProfile(requestId, appointmentId, intentUser.getId(), sessionType);
                    }
                    else
                        openPatientProfile(requestId, appointmentId, intentUser.getId(), sessionType);
                }
                else
                {
                    // open the patient appointment detail activity
                    Intent apptDetailIntent = new Intent(this, PatientApptDetailActivity.class);
                    apptDetailIntent.putExtra("X_APPOINTMENT_ID", appointmentId);
                    apptDetailIntent.putExtra("X_REQUEST_ID", requestId);
                    apptDetailIntent.putExtra("X_USER", intentUser);
                    apptDetailIntent.putExtra("X_SESSION_TYPE", sessionType);
                    apptDetailIntent.putExtra("X_IS_IS_NEWLY_COMPLETED", isNewlyCompleted);
                    // CLEAR_TOP reuses a detail screen already in the task instead of stacking a
                    // second one.
                    apptDetailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(apptDetailIntent);
                    drawerMode = 0;
                }
        }
    }

    /**
     * Shows the "how it works" screen instead of the tabs when all tabs are empty.
     * Returns whether that screen is shown.
     */
    public synchronized boolean updateHowItWorksScreen()
    {
        boolean howItWorksScreen = false;

        boolean isCompletedTabEmpty;
        // Starts as true, so a role without a purchased tab, or a purchased fragment not yet
        // created, counts as empty. For an instant doctor, purchasedTab is -1, and the SparseArray
        // lookup of -1 returns null.
        boolean isPurchasedTabEmpty = true;

        if (Provider.isDoctor(user))
        {
            // The cast matches the adapter, which creates a RequestListFragment2 at purchasedTab
            // only for practitioners.
            RequestListFragment purchasedFragment = (RequestListFragment) pagerAdapter.getCachedFragment(purchasedTab);
            if (purchasedFragment != null)
                isPurchasedTabEmpty = purchasedFragment.getEmptyReason() == 1;
        }
        else if (Provider.isPractitioner(user))
        {
            RequestListFragment2 purchasedFragment = (RequestListFragment2) pagerAdapter.getCachedFragment(purchasedTab);
            if (purchasedFragment != null)
                isPurchasedTabEmpty = purchasedFragment.getEmptyState() == 1;
        }

        RequestListFragment completedFragment = (RequestListFragment) pagerAdapter.getCachedFragment(completedTab);
        // Unlike the other tabs, an uncreated completed fragment counts as not empty, so the
        // explanation never appears before that tab exists.
        isCompletedTabEmpty = completedFragment != null && completedFragment.getEmptyReason() == 1;

        RequestListFragment scheduledFragment = (RequestListFragment) pagerAdapter.getCachedFragment(scheduledTab);
        // A scheduled fragment that is not cached is ignored. The decision then rests on the
        // purchased and completed tabs alone.
        if (scheduledFragment != null)
        {
            if (isPurchasedTabEmpty && scheduledFragment.getEmptyReason() == 1 && isCompletedTabEmpty)
                howItWorksScreen = true;
        }
        else if (isPurchasedTabEmpty && isCompletedTabEmpty)
            howItWorksScreen = true;

        if (howItWorksScreen)
        {
            patientHowItWorksView.setVisibility(!isProvider ? View.VISIBLE : View.GONE);
            providerHowItWorksView.setVisibility(isProvider ? View.VISIBLE : View.GONE);
            tabLayout.setVisibility(View.GONE);
            // INVISIBLE keeps the pager laid out while hidden, unlike the tab strip, which is
            // removed from the layout with GONE.
            pager.setVisibility(View.INVISIBLE);

        }
        else
        {
            patientHowItWorksView.setVisibility(View.GONE);
            providerHowItWorksView.setVisibility(View.GONE);
            tabLayout.setVisibility(View.VISIBLE);
            pager.setVisibility(View.VISIBLE);
        }

        return howItWorksScreen;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // A successful result must carry the updated request. Its id is broadcast, then the
            // profile opens with the newly-paid flag.
            case 78:
                if (resultCode == RESULT_OK)
                {
                    Request patchedRequest = data.getParcelableExtra("X_REQUEST");
                    long requestId = patchedRequest.getId();
                    IntentUtils.broadcastAppointmentUpdated(this, requestId);

                    Intent profileIntent = new Intent(this, PatientProfileActivity.class);
                    profileIntent.putExtra("X_REQUEST_ID", requestId);
                    profileIntent.putExtra("X_NEWLY_PAID", true);
                    profileIntent
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(profileIntent);
                }
                break;

            case 92:
            case 95:
                // Both codes broadcast -1 in place of a request id, whatever the result code.
                IntentUtils.broadcastAppointmentUpdated(this, -1);
                break;

            // The code used by openResultScreen. The result screen fills data with X_REQUEST_ID
            // and X_USER_ID only after it saved something. Otherwise data is null and nothing
            // opens, since the result code is not checked.
            case 6969:
                if (data != null)
                {
                    long userId = data.getLongExtra("X_USER_ID", 0L);
                    openPatientProfile(data.getLongExtra("X_REQUEST_ID", -1), -1, userId,
                            null);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.apointments_activity);

        // Each branch sets all three tab indices together with matching titles, and the indices
        // must stay consistent with the titles array.
        String role = user.getRole();
        switch (role)
        {
            case "doctor":
                // Instant doctors get two tabs, scheduled at 0 and completed at 1, like the
                // default role.
                if (user.isInstantDoctor())
                {
                    purchasedTab = -1;
                    scheduledTab = 0;
                    completedTab = 1;
                    tabTitles = new String[]{getString(R.string.scheduled), getString(R.string.completed)};
                }
                else
                {
                    purchasedTab = 0;
                    scheduledTab = 1;
                    completedTab = 2;
                    tabTitles = new String[]{getString(R.string.purchased), getString(R.string.scheduled), getString(R.string.completed)};

                    // Regular doctors hide the first provider item and relabel the provider
                    // explanation with doctor-specific texts.
                    findViewById(R.id.how_it_works_provider_1).setVisibility(View.GONE);
                    ((RingTextView) findViewById(R.id.display_title)).setText(R.string.how_it_works_display_doc);
                    ((RingTextView) findViewById(R.id.schedule_title)).setText(R.string.how_it_works_schedule_doc);
                    ((RingTextView) findViewById(R.id.consult_title)).setText(R.string.how_it_works_on_consult_doc);
                    ((RingTextView) findViewById(R.id.display_desc)).setText(R.string.how_it_works_doctor_1_desc);
                    ((RingTextView) findViewById(R.id.schedule_desc)).setText(R.string.how_it_works_schedule_details);

                }

                setTitle(getString(R.string.prompt_header_topbar_appointments));
                break;

            case "practitioner":
                purchasedTab = 0;
                scheduledTab = 1;
                completedTab = 2;
                tabTitles = new String[]{getString(R.string.purchased), getString(R.string.scheduled), getString(R.string.completed)};
                setTitle(getString(R.string.sessions));

                // Practitioners keep the first provider explanation item visible.
                findViewById(R.id.how_it_works_provider_1).setVisibility(View.VISIBLE);
                break;

            default:
                purchasedTab = -1;
                scheduledTab = 0;
                completedTab = 1;
                tabTitles = new String[]{getString(R.string.scheduled), getString(R.string.completed)};
                setTitle(getString(R.string.prompt_header_topbar_appointments));

        }

        String viewPageName = null;
        // Only the two-tab layouts, where scheduledTab is 0, log a page view here. With three
        // tabs, scheduledTab is 1 and completedTab is 2, so no event is sent.
        if (scheduledTab == 0)
            viewPageName = "Upcoming consultations page";
        else if (completedTab == 0)
            viewPageName = "Completed consultations page";

        if (!TextUtils.isEmpty(viewPageName))
        {
            HashMap<String, String> eventParams = AnalyticsTracker.newParamMap();
            eventParams.put("Page name", viewPageName);
            AnalyticsTracker.logEventWithParams("View page", eventParams);
        }

        isProvider = Provider.isProvider(user);
        // Both explanation views are looked up once here and toggled in updateHowItWorksScreen.
        patientHowItWorksView = findViewById(R.id.how_it_works_patients);
        providerHowItWorksView = findViewById(R.id.how_it_works_providers);

        pager = (ViewPager) findViewById(R.id.pager);
        // A limit of 2 keeps all three tabs alive at once. Every tab therefore stays in the
        // adapter's cache after first load, which updateHowItWorksScreen relies on.
        pager.setOffscreenPageLimit(2);

        tabLayout = (TabLayout) findViewById(R.id.tab);
        FontManager.INSTANCE.applyFontToTabs(tabLayout, "OpenSans-Semibold.ttf");

        // Runs before any adapter exists, so this navigation must not touch pagerAdapter.
        openRequestedScreen();

        NotificationService.registerForNotifications(false, this);

        ReferenceDataLoader.loadApiInformation(null);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Pairs with the registration in onResume. A resume in drawerMode 0 does not register, yet
        // this pause still unregisters.
        session.unregisterActivity(this);
    }

    @Override
    protected void onResume()
    {
        // drawerMode steps through 0 → 1 → 2. With 0, this resume only moves it to 1. With 1, the
        // tabs are built once and it moves to 2. With 2, the screen is only marked active again.
        if (needsRedirect && user.isInstantDoctor() && BaseActivity.isInstantCallAvailable())
        {
            // The redirect takes precedence over every drawerMode branch. finish keeps this screen
            // out of the back stack.
            IntentUtils.startHomeActivity(this);
            finish();
        }
        else if (drawerMode == 1)
        {
            session.registerActivity(AppointmentsActivity.this, null);

            // A fresh adapter is created each time the tabs are built, which also clears the
            // fragment cache used by updateHowItWorksScreen.
            pagerAdapter = new AppointmentsPagerAdapter(getSupportFragmentManager());
            pager.setAdapter(pagerAdapter);
            tabLayout.setupWithViewPager(pager);

            // Open directly the tab selected in the intent parameter
            for (int tabIndex = tabTitles.length - 1; tabIndex >= 0; tabIndex--)
            {
                boolean selectTab = getIntent().getBooleanExtra(tabTitles[tabIndex], false);
                if (selectTab)
                {
                    pager.setCurrentItem(tabIndex);
                    break;
                }
            }

            drawerMode = 2;
            // Added after the initial setCurrentItem, so the tab chosen from the intent is not
            // reported to listeners.
            pager.addOnPageChangeListener(pageChangeListener);
        }
        else if (drawerMode == 2)
            session.registerActivity(AppointmentsActivity.this, null);
        else if (drawerMode == 0)
            drawerMode = 1;

        // super.onResume runs after the branch work above, including after finish in the redirect
        // case.
        super.onResume();
    }

    private void openPatientProfile(long requestId, long appointmentId, long patientId, String sessionType)
    {
        Intent profileIntent = new Intent(this, PatientProfileActivity.class);
        profileIntent.putExtra("X_APPOINTMENT_ID", appointmentId);
        profileIntent.putExtra("X_REQUEST_ID", requestId);
        profileIntent.putExtra("X_SESSION_TYPE", sessionType);
        profileIntent.putExtra("X_USER_ID", patientId);
        profileIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(profileIntent);
        // Leaving for the profile delays building the tabs to a later resume, as in
        // openRequestedScreen.
        drawerMode = 0;
    }

    /**
     * requestId fills both the appointment and request id extras. X_REQUIRED makes the result
     * screen demand a diagnosis. The 6969 result is handled in onActivityResult to open the
     * patient profile.
     */
    private void openResultScreen(boolean isCallExit, long requestId, boolean startVideo, long videoSessionId, long userId, String sessionType)
    {
        Intent intent = new Intent(this, InputAppointmentResultActivity.class);
        intent.putExtra("X_APPOINTMENT_ID", requestId);
        intent.putExtra("X_REQUEST_ID", requestId);
        intent.putExtra("X_SESSION_TYPE", sessionType);
        intent.putExtra("X_REQUIRED", isCallExit);
        intent.putExtra("X_IS_IS_NEWLY_COMPLETED", startVideo);
        intent.putExtra("X_VIDEO_CALL_ID", videoSessionId);
        intent.putExtra("X_USER_ID", userId);
        startActivityForResult(intent, 6969);
    }

    public void addPageSelectionListener(AppointmentsTabListener listener)
    {
        // contains uses equals, so a listener equal to one already registered is skipped.
        if (!pageSelectionListeners.contains(listener))
            pageSelectionListeners.add(listener);
    }

    /**
     * Receives the newly selected page position each time the pager selection changes after the
     * tabs are built.
     */
    interface AppointmentsTabListener
    {
        void onTabChanged(int selection);
    }

    /**
     * Adapter that manages the correct mapping of pageIds.
     */
    private class AppointmentsPagerAdapter extends FragmentStatePagerAdapter
    {
        /**
         * Keyed by page position. destroyItem is not overridden, so entries stay until a new
         * adapter replaces this one.
         */
        private final SparseArray<BaseFragment> cachedFragments;

        AppointmentsPagerAdapter(FragmentManager fm)
        {
            super(fm);
            cachedFragments = new SparseArray<>();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            BaseFragment fragment;
            // super returns a restored fragment or one from getItem. The cast must match the type
            // getItem chooses for the same position.
            if (Provider.isPractitioner(user) && position == purchasedTab)
                fragment = (RequestListFragment2) super.instantiateItem(container, position);
            else
                fragment = (RequestListFragment) super.instantiateItem(container, position);

            cachedFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public Fragment getItem(int position)
        {
            // Checks the practitioner purchased tab first, then completed, then scheduled. The
            // final branch covers a regular doctor's purchased tab. For example, position 0 for a
            // non-instant doctor falls through to a "requested" RequestListFragment.
            if (Provider.isPractitioner(user) && position == purchasedTab)
                return RequestListFragment2.newInstance("requested", position, false);
            else if (position == completedTab)
                return RequestListFragment.newInstance("finished", position, false);
            else if (position == scheduledTab)
                return RequestListFragment.newInstance("accepted", position, false);
            else
                return RequestListFragment.newInstance("requested", position, false);
        }

        BaseFragment getCachedFragment(int position)
        {
            return cachedFragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // The modulo keeps the index inside the array. Positions below getCount are returned
            // unchanged.
            return tabTitles[position % tabTitles.length];
        }

        @Override
        public int getCount()
        {
            return tabTitles.length;
        }
    }
}
