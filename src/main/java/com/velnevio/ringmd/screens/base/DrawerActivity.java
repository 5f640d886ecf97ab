package com.velnevio.ringmd.screens.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import app.api.NotificationService;
import app.util.IntentUtils;
import app.util.ViewUtils;

import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.DrawerMenuFragment;

/**
 * Adds a navigation drawer on every setContentView overload, but only when this activity is the
 * home activity class.
 */
public abstract class DrawerActivity extends BaseActivity {
    protected int drawerMode = 1;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerMenuFragment drawerFragment;
    private FrameLayout drawerContainer;

    private void setupDrawer() {
        // Non-home activities return here. drawerLayout and drawerToggle stay null, which the null
        // checks in the other methods depend on.
        if (!hasDrawer())
            return;

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        configureDrawerWidth();

        // set a custom shadow that overlays the main content when the drawer opens
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // Setup runs on every setContentView call. An existing fragment is kept; otherwise one is
        // taken from the container, or created.
        if (drawerFragment == null) {
            // only recreate fragment if needed
            drawerFragment = (DrawerMenuFragment) getSupportFragmentManager().findFragmentById(R.id.drawer);
            if (drawerFragment == null)
                drawerFragment = DrawerMenuFragment.newInstance();
        }

        // need to set drawer layout on the drawer fragment
        drawerFragment.setDrawerLayout(drawerLayout);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.drawer, drawerFragment);
        ft.commitAllowingStateLoss();

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);

                ViewUtils.hideKeyboard(view, DrawerActivity.this);

                DrawerActivity.this.onDrawerOpened();

                // drawer was opened, need to update menu
                drawerFragment.onUserRefresh();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                afterDrawerClosed();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
    }

    protected void onDrawerOpened() {
        // maybe implement in derived classes
    }

    protected void afterDrawerClosed() {
        // maybe implement in derived classes
    }

    // drawer width is the screen width minus a margin, capped at the max drawer width
    private void configureDrawerWidth() {
        int maxWidthPx = (int) getResources().getDimension(R.dimen.drawer_max_width);
        int marginPx = (int) getResources().getDimension(R.dimen.drawer_margin_parent);

        int screenWidthPx = getResources().getDisplayMetrics().widthPixels;
        // Example: a 1080 px screen with a 168 px margin and a 960 px maximum gives 912 px. A 1440
        // px screen gives 1272 px, capped at 960 px.
        int finalWidth = (screenWidthPx - marginPx) <= maxWidthPx ?
                (screenWidthPx - marginPx) : maxWidthPx;

        // update width of the drawer container
        drawerContainer = (FrameLayout) findViewById(R.id.drawer);
        // The drawer container must be a direct child of the DrawerLayout, or this cast fails.
        ViewGroup.MarginLayoutParams containerParams = (DrawerLayout.LayoutParams) drawerContainer.getLayoutParams();
        containerParams.width = finalWidth;
        drawerContainer.setLayoutParams(containerParams);
    }

    @Override
    public void onBackPressed() {
        // hide drawer first
        if (drawerFragment != null && drawerLayout != null && drawerLayout.isDrawerOpen(drawerContainer)) {
            drawerLayout.closeDrawer(drawerContainer);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (drawerToggle != null)
            drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate.
        localBroadcastManager.unregisterReceiver(unreadReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // close the drawer before handling the item
        closeDrawerIfOpen();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // A toggle exists only for the home activity.
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Permission results are passed only to the drawer fragment.
        if (drawerFragment != null) {
            drawerFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs only once the drawer is set up and a user is present, half a second after resume.
        if (user != null && drawerLayout != null) {
            // update pool size after a short delay
            drawerLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    NotificationService.updatePoolSize();
                }
            }, 500);
        }
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        setupDrawer();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        setupDrawer();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        setupDrawer();
    }

    protected void closeDrawerIfOpen() {
        // close drawer if it is open
        if (drawerFragment != null && drawerLayout != null && drawerLayout.isDrawerOpen(drawerContainer)) {
            drawerLayout.closeDrawer(drawerContainer);
        }
    }

    protected boolean hasDrawer() {
        return IntentUtils.getHomeActivityClass(this).equals(getClass());
    }

    /**
     * Each unread count is the length of its id array. A missing extra counts as zero.
     */
    private final BroadcastReceiver unreadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int convoUnreadCount = 0;
            int notifUnreadCount = 0;

            long convoIds[] = intent.getLongArrayExtra("X_CONVO_IDS");
            if (convoIds != null)
                convoUnreadCount = convoIds.length;
            long notifIds[] = intent.getLongArrayExtra("X_NOTIFICATION_IDS");
            if (notifIds != null)
                notifUnreadCount = notifIds.length;

            if (drawerFragment != null) {
                drawerFragment.updateBadge(convoUnreadCount, notifUnreadCount);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered with the local broadcast manager, so only in-app senders using this exact
        // action reach it.
        IntentFilter filter = new IntentFilter("com.velnevio.ringmd.ACTION_UNREAD_UPDATED");
        localBroadcastManager.registerReceiver(unreadReceiver, filter);

        // close the screen if we don't have user data
        if (user == null) {
            // finish() only schedules the close. Code that runs after super.onCreate, including
            // subclass onCreate, still executes with a null user.
            finish();
        }
    }
}
