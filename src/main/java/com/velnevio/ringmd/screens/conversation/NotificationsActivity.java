package com.velnevio.ringmd.screens.conversation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import app.api.NotificationService;
import app.api.RequestCallback;
import app.api.RequestFacade;
import app.cache.AppCache;

import com.velnevio.ringmd.customview.PullEventRecyclerView;
import com.velnevio.ringmd.datamodel.model.RingNotification;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.conversation.adapter.NotificationAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the notification list one page at a time, takes pushed unread updates, and can mark every
 * notification read.
 */
public class NotificationsActivity extends BaseActivity
        implements PullEventRecyclerView.OnPullEventListener, View.OnClickListener {
    private View emptyView;

    private PullEventRecyclerView notificationsList;
    private NotificationAdapter notificationAdapter;

    private List<RingNotification> notifications = new ArrayList<RingNotification>();

    /**
     * Current global notification list page number
     */
    private int currentPage = 1;

    /**
     * Current global notification list page size
     *
     */
    private final int pageSize = RequestFacade.getPoolLimit();

    /**
     * Indicate if notifications list has more pages to load
     *
     */
    private boolean hasMorePages;

    /**
     * Indicate if activity needs to reload its data when resumed
     *
     */
    private boolean needsReload;

    /**
     * While the screen is inactive, updates are not applied; onResume reloads the whole first page
     * instead.
     */
    private final BroadcastReceiver unreadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (isActive()) {
                // The extra may be absent; addNotifications skips a null array.
                long[] notificationIds = intent.getLongArrayExtra("X_NOTIFICATION_IDS");
                addNotifications(notificationIds);
            } else {
                needsReload = true;
            }
        }
    };

    /**
     * Request callbacks
     */
    private final RequestCallback<List<RingNotification>> firstPageCallback = new RequestCallback<List<RingNotification>>() {
        @Override
        public void onSuccess(List<RingNotification> notifications, boolean isRequestFinish) {
            if (isActive()) {
                // Replaces the list reference. addNotifications and markAllReadCallback work on
                // this field, so the adapter must receive it through showNotifications.
                NotificationsActivity.this.notifications = notifications;
                showNotifications();
                // The refresh and progress indicators are cleared only for a result with
                // isRequestFinish true.
                if (isRequestFinish) {
                    notificationsList.setRefreshing(false);
                    notificationsList.showProgressAnim(false);
                }

                // Only a full page can have a successor: with pageSize 20, a page of 20 keeps
                // paging on and a page of 15 ends it. A result with isRequestFinish false never
                // enables paging.
                hasMorePages = isRequestFinish && notifications.size() == pageSize;
                notificationsList.setLoadingMoreEnable(hasMorePages);
                notificationsList.setLoadingMore(false);
                notificationsList.checkLoadMore();
            }
        }

        @Override
        public void onFailure(String message) {
            if (isActive()) {
                if (!TextUtils.isEmpty(message)) {
                    Toast.makeText(NotificationsActivity.this, message, Toast.LENGTH_LONG).show();
                }

                showNotifications();

                notificationsList.setRefreshing(false);
            }
        }
    };

    private final RequestCallback<List<RingNotification>> loadMoreCallback = new RequestCallback<List<RingNotification>>() {
        @Override
        public void onSuccess(List<RingNotification> notifications, boolean isRequestFinish) {
            if (isActive() && isRequestFinish) {
                if (!notifications.isEmpty()) {
                    notificationAdapter.addNotifications(notifications);
                    notificationAdapter.notifyDataSetChanged();
                } else {
                    // An empty page rolls the counter back, so the next load asks for the same
                    // page again.
                    currentPage--;
                }

                hasMorePages = notifications.size() == pageSize;
                notificationsList.setLoadingMoreEnable(hasMorePages);
                notificationsList.setLoadingMore(false);
                notificationsList.showProgressAnim(false);
                notificationsList.checkLoadMore();
            }
        }

        @Override
        public void onFailure(String message) {
            if (isActive()) {
                Toast.makeText(NotificationsActivity.this, message, Toast.LENGTH_LONG).show();
                // Rolls back the page that failed and turns paging off until the next refresh or
                // reload.
                currentPage--;
                hasMorePages = false;
                notificationsList.setLoadingMore(false);
                notificationsList.setLoadingMoreEnable(false);
            }
        }
    };

    private final RequestCallback<Boolean> markAllReadCallback = new RequestCallback<Boolean>() {
        @Override
        public void onSuccess(Boolean success, boolean isRequestFinish) {
            if (isActive()) {
                for (RingNotification notification : notifications) {
                    notification.markRead();
                }
                // The adapter is null until the first page has arrived, and after onDestroy.
                if (notificationAdapter != null) {
                    notificationAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onFailure(String message) {
            if (isActive()) {
                Toast.makeText(NotificationsActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected boolean isSignInRequired() {
        return true;
    }

    private void showNotifications() {
        // The adapter is created from the first result; later results only swap in the new list.
        if (notificationAdapter == null) {
            notificationAdapter = new NotificationAdapter(this, user, notifications);
            notificationsList.setAdapter(notificationAdapter);
        } else {
            notificationAdapter.setNotifications(notifications);
        }

        if (notifications.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(final View v) {
        onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notifications_activity);

        setTitle(R.string.app_name);

        emptyView = findViewById(R.id.empty);

        notificationsList = (PullEventRecyclerView) findViewById(R.id.notifications_list);
        notificationsList.getLayoutManager().setReverseLayout(false);
        notificationsList.setOnPullEventListener(this);

        // Both calls pass -1L with ids 25 and 26.
        NotificationService.cancelNotificationAsync(25, -1L);
        NotificationService.cancelNotificationAsync(26, -1L);

        // The spinner is set before the request. firstPageCallback clears it on failure, and on
        // success only when isRequestFinish is true.
        notificationsList.setRefreshing(true);
        loadFirstPage();

        // Register receiver
        IntentFilter filter = new IntentFilter("com.velnevio.ringmd.ACTION_UNREAD_UPDATED");
        localBroadcastManager.registerReceiver(unreadReceiver, filter);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.notification_screen, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Views are dropped after destroy. Callbacks that arrive later touch them only behind
        // isActive().
        emptyView = null;
        notificationsList = null;
        notificationAdapter = null;

        // Pairs with the registration in onCreate.
        localBroadcastManager.unregisterReceiver(unreadReceiver);
    }

    @Override
    public void onLoadMore() {
        // Nothing is requested and the page counter stays unchanged once the last page has been
        // seen.
        if (hasMorePages) {
            currentPage++;
            NotificationService.getNotifications(currentPage, pageSize, loadMoreCallback);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                break;
            }
            case R.id.action_mark_all_read: {
                markAllRead();
            }
        }
        return true;
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads only when no further page is expected. Otherwise the indicator
        // is simply dismissed.
        if (!hasMorePages) {
            loadFirstPage();
        } else {
            notificationsList.setRefreshing(false);
        }
    }

    @Override
    public void onResume() {
        if (needsReload) {
            notificationsList.setRefreshing(true);
            loadFirstPage();
            // Cleared after the request is sent, so onLoadMore does nothing until
            // firstPageCallback sets the flag again.
            hasMorePages = false;
        }
        super.onResume();
    }

    public void loadFirstPage() {
        // Every reload restarts at page 1 and assumes more pages until the result says otherwise.
        currentPage = 1;
        hasMorePages = true;
        NotificationService.getNotifications(currentPage, pageSize, firstPageCallback);
    }

    public void markAllRead() {
        NotificationService.dismissNotification(28, markAllReadCallback);
    }

    private void addNotifications(long[] notificationIds) {
        if (notificationIds != null) {
            for (long id : notificationIds) {
                RingNotification notification = AppCache.getInstance(this).getNotification(id);
                if (notification != null) {
                    // New items go to the top only when their id is greater than the current first
                    // id. This keeps the list in descending id order and drops repeats and older
                    // ids. An empty list takes the first item as is.
                    if (notifications.isEmpty()) {
                        notifications.add(notification);
                    } else {
                        RingNotification first = notifications.get(0);
                        if (notification.getId() > first.getId()) {
                            notifications.add(0, notification);
                        }
                    }
                    // Runs once for each added item, which also hides the empty view.
                    showNotifications();
                }
            }
        }
    }
}
