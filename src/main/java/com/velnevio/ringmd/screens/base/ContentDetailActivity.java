package com.velnevio.ringmd.screens.base;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import app.util.AnalyticsTracker;
import app.util.NetworkMonitor;
import app.util.ViewUtils;

import com.velnevio.ringmd.customview.AvatarView;
import com.velnevio.ringmd.customview.RingIconDrawable;
import com.velnevio.ringmd.evideodoc.R;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Base class for detail screens. Subclass layouts go into content_frame inside a shared layout,
 * and an optional bottom layout goes into bottom_frame.
 */
public abstract class ContentDetailActivity extends BaseActivity {
    private TextView titleView;
    private LayoutInflater inflater;
    private AvatarView avatarView;

    /**
     * Needs setContentView first, so that bottom_frame exists, and onCreate, so that the inflater
     * is set.
     */
    protected void inflateBottomLayout(int layoutRes) {
        FrameLayout bottomFrame = (FrameLayout) findViewById(R.id.bottom_frame);
        inflater.inflate(layoutRes, bottomFrame, true);
    }

    @Override
    protected void initToolbar() {
        super.initToolbar();
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(false);
            bar.setHomeButtonEnabled(false);
        }

        // The logo is cleared, and the title is shown in the custom toolbar_title view.
        toolbar.setLogo(null);

        titleView = (TextView) findViewById(R.id.toolbar_title);
    }

    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        // setContentView and inflateBottomLayout both use this inflater. Subclasses must call them
        // after this onCreate.
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.base_content_detail_menu, menu);
        MenuItem notifyItem = menu.findItem(R.id.action_done);

        RingIconDrawable icon = new RingIconDrawable(this).setIcon(2)
                .setIconColor(Color.BLACK);
        notifyItem.setIcon(icon);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {

            AnalyticsTracker.logButtonClick("Close", getPageName());
            finish();
            // avatarView is set in setContentView and is used here to find the window whose
            // keyboard is hidden.
            ViewUtils.hideKeyboard(avatarView, this);

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setContentView(int layoutID) {
        super.setContentView(R.layout.base_content_detail_activity);

        FrameLayout contentFrame = (FrameLayout) findViewById(R.id.content_frame);
        inflater.inflate(layoutID, contentFrame, true);

        avatarView = (AvatarView) findViewById(R.id.title_avatar);
        // The default returns false, so the avatar stays hidden unless a subclass overrides
        // showsTitleAvatar.
        avatarView.setVisibility(showsTitleAvatar() ? View.VISIBLE : View.GONE);
        if (showsTitleAvatar()) {
            avatarView.setAvatar(user);

            // The picture is fetched only with some network quality and an http or https avatar
            // URL.
            if (NetworkMonitor.getNetworkQuality() > 0 &&
                    URLUtil.isNetworkUrl(user.getAvatar())) {
                // load user picture
                ImageLoader.getInstance().displayImage(user.getAvatar(), avatarView,
                        ViewUtils.getFadeDisplayOptions());
            }
        }
    }


    @Override
    public void setTitle(int titleId) {
        setTitle(getString(titleId));
    }

    @Override
    public void setTitle(CharSequence title) {
        // titleView is null until initToolbar has run.
        titleView.setText(title);
    }

    protected boolean showsTitleAvatar() {
        return false;
    }
}
