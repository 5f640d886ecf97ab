/*
 * Shows the inbox inside the drawer: it hosts the conversation list fragment, opens a sort options
 * screen in an overlay frame, and offers a search action. A deep link carrying a conversation id
 * or friendly id is passed straight on to the detail screen. drawerMode then controls when
 * resuming this screen registers it with the session. sortOrder is shared between the sort screen
 * and this activity: it seeds the screen when it opens and is overwritten from it when the bottom
 * bar is confirmed.
 */
package com.velnevio.ringmd.screens.conversation;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentTransaction;

import app.api.NotificationService;

import com.velnevio.ringmd.customview.RingIconDrawable;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseOptionsScreen;
import com.velnevio.ringmd.screens.base.DrawerActivity;

public class ConversationsActivity extends DrawerActivity {

    private FrameLayout filterFrame;
    private ConversationsFragment conversationsFragment;
    private String sortOrder = "most_recent";

    /**
     * Both buttons close the sort screen. Only the bottom bar saves the chosen key.
     */
    private final BaseOptionsScreen.OptionsActionListener filterListener = new BaseOptionsScreen.OptionsActionListener() {

        @Override
        public void onCloseClicked() {
            closeSortingFilter();
        }

        @Override
        public void onBottomBarClicked() {
            // Looks up the fragment by the same tag that showSortingFilter used, so the two tags
            // must stay equal.
            ConversationSortFragment filterFragment = (ConversationSortFragment) getSupportFragmentManager().findFragmentByTag("ConversationSortingFragment");
            sortOrder = filterFragment.getSortKey();
            closeSortingFilter();
        }
    };

    /**
     * Pops the back-stack entry that showSortingFilter added, which removes the sort fragment, and
     * then hides the frame that held it.
     */
    private void closeSortingFilter() {
        getSupportFragmentManager().popBackStack();
        filterFrame.setVisibility(View.GONE);
    }

    /**
     * After recreation the fragment manager already holds the list under its tag. Returning early
     * then keeps a second copy from being added to the container.
     */
    private void addConversationsFragment() {
        if (conversationsFragment == null) {
            conversationsFragment = (ConversationsFragment) getSupportFragmentManager().findFragmentByTag("ConversationsFragment");
            if (conversationsFragment != null) {
                return;
            }
            conversationsFragment = new ConversationsFragment();
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.fragment_lst_container, conversationsFragment, "ConversationsFragment");
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void showSortingFilter() {
        filterFrame.setVisibility(View.VISIBLE);
        BaseOptionsScreen sortFragment = ConversationSortFragment.newInstance(sortOrder);
        sortFragment.setListener(filterListener);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.filter_frame, sortFragment, "ConversationSortingFragment");
        // The back-stack entry is what closeSortingFilter later pops, which is also how the sort
        // screen is undone.
        fragmentTransaction.addToBackStack((String) null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conversations_activity);
        setTitle(getString(R.string.prompt_header_topbar_inbox));
        filterFrame = (FrameLayout) findViewById(R.id.filter_frame);

        // dismiss conversation list notification when conversation screen is opened
        NotificationService.cancelNotificationAsync(17, -1L);

        // check for deeplink
        Intent intent = getIntent();
        // All extras are passed on unchanged, so the detail screen sees the same id keys. Setting
        // drawerMode to 0 skips registering the inbox on the resume that happens while the detail
        // screen is opening.
        if (intent.hasExtra("X_CONVERSATION_ID") || intent.hasExtra("X_FRIENDLY_ID")) {
            Intent convIntent = new Intent(this, ConversationDetailActivity.class);
            convIntent.putExtras(intent);
            startActivity(convIntent);
            drawerMode = 0;
        }

        addConversationsFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.conversation_screen, menu);
        MenuItem item = menu.findItem(R.id.action_filter);
        // The filter icon is drawn in code rather than from a resource: it is white, with a square
        // stroke cap and a stroke width taken from a dimension.
        item.setIcon(new RingIconDrawable(this)
                .setIcon(9)
                .setIconColor(0xFFFFFFFF)
                .setIconStrokeWidth((int) getResources().getDimension(R.dimen.shadow_divider_height))
                .setIconStrokeCap(Paint.Cap.SQUARE));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_filter:
                showSortingFilter();
                return true;
            case R.id.action_search:
                startActivity(new Intent(this, SearchConversationsActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        session.unregisterActivity(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Every time the menu is prepared, the filter item is hidden and the search item is shown,
        // whatever the layout set.
        menu.findItem(R.id.action_filter).setVisible(false);
        menu.findItem(R.id.action_search).setVisible(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        // 0 becomes 1 without marking anything. 1 and 2 mark the inbox as active with no
        // conversation and leave 2. A deep link sets 0, so the first resume is skipped.
        if (drawerMode == 1 || drawerMode == 2) {
            session.registerActivity(this, null);
            drawerMode = 2;
        } else if (drawerMode == 0) {
            drawerMode = 1;
        }
        // The session registration above is decided before the superclass resume runs.
        super.onResume();

    }

    @Override
    protected boolean hasDrawer() {
        return true;
    }

    @Override
    protected String getPageName() {
        return "Conversations page";
    }

    protected boolean isHomeScreen() {
        return true;
    }
}
