/*
 * Shows the profile and settings screen as a tab pager whose page 1 is a wearable fragment and
 * whose other pages are profile fragments. When online, onCreate refreshes the user through
 * UserRequests.updateUserInfo and attaches the pager adapter only once that succeeds, so offline
 * the pager stays empty. The wearable fragment is kept in a field, reconnected when page 1 is
 * selected or the screen resumes on it, and disconnected in onDestroy. For users flagged by
 * isRenCi, the screen is kept on and a partial wake lock is held until onDestroy.
 */
package com.velnevio.ringmd.screens.account;

import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.api.RequestCallback;
import app.api.UserRequests;
import app.util.AnalyticsTracker;
import app.util.NetworkMonitor;

import com.google.android.material.tabs.TabLayout;
import com.velnevio.ringmd.datamodel.model.user.Patient;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.DrawerActivity;

import java.util.HashMap;

public class ProfileActivity extends DrawerActivity {
    private String[] tabTitles;
    private ViewPager viewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_activity);

        if (user.isRenCi()) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Provider.isProvider(user);
        setTitle(R.string.profile_and_settings);
        setWarningEnabled(false);

        viewPager = (ViewPager) findViewById(R.id.pager);
        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tab);
        Provider.isProvider(user);
        tabTitles = getResources().getStringArray(R.array.provider_profile_tabs);
        // The tabs are hidden but still bound to the pager.
        tabLayout.setVisibility(View.GONE);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Page 1 is the wearable page; selecting it reconnects the fragment and logs a
                // page view.
                if (position == 1 && profileFragment != null) {
                    profileFragment.reconnect();

                    HashMap<String, String> params = AnalyticsTracker.newParamMap();
                    params.put("Page name", "Wearable page");
                    AnalyticsTracker.logEventWithParams("View page", params);
                }
            }
        });

        if (NetworkMonitor.isOnline(this)) {
            showLoading();
            UserRequests.updateUserInfo(true, user, new RequestCallback<User>() {
                @Override
                public void onSuccess(User result, boolean isRequestFinish) {
                    // Returns early if the activity is no longer active, so a late response does
                    // not build fragments on a closing screen.
                    if (!isActive()) return;

                    hideLoading();
                    ProfileTabsAdapter adapter = new ProfileTabsAdapter(getSupportFragmentManager());
                    viewPager.setAdapter(adapter);

                    // Patients opened with the redirect_wearable extra start on page 1 without a
                    // scroll animation.
                    if (Patient.isPatient(user) && getIntent().getBooleanExtra("redirect_wearable", false)) {
                        viewPager.setCurrentItem(1, false);
                    }
                }

                @Override
                public void onFailure(String error) {
                    if (!isActive()) return;
                    hideLoading();
                    showErrorDialog(null, error, false);
                }
            });
        }
        if (user.isRenCi()) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The lock is acquired once here and released in onDestroy. Only these users get one,
            // so the release there checks for null.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
            wakeLock.acquire();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (profileFragment != null) profileFragment.disconnect();
        if (wakeLock != null) wakeLock.release();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Coming back to page 1 reconnects. After recreation the field is null, so the fragment is
        // looked up by the tag the pager adapter gives page 1.
        if (viewPager.getCurrentItem() == 1) {
            if (profileFragment == null) {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":1");
                if (fragment != null) profileFragment = (WearableFragment) fragment;
            }
            if (profileFragment != null) profileFragment.reconnect();
        }
    }

    /**
     * Click handler for views inside the pager pages; clicks reach the wearable fragment only
     * while page 1 is current.
     */
    public void onClick(View v) {
        int position = viewPager.getCurrentItem();
        if (position == 1 && profileFragment != null) profileFragment.onClick(v);
    }

    private class ProfileTabsAdapter extends FragmentPagerAdapter {

        ProfileTabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo wraps the position into the title array, whose length is also the page
            // count.
            return tabTitles[position % tabTitles.length];
        }

        @Override
        public Fragment getItem(int position) {
            if (position != 1) return new ProfileFragment();
            // Storing the new fragment lets the activity reach it for reconnect, disconnect and
            // click forwarding.
            profileFragment = new WearableFragment();
            return profileFragment;
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }
    }
    /**
     * Null until the adapter builds page 1 or onResume finds the fragment by its tag.
     */
    private WearableFragment profileFragment;
    private PowerManager.WakeLock wakeLock;
}
