/*
 * Shows the user's conversation threads in a pull-to-refresh list with paging, with the newest
 * notification carried in the same adapter. Every full load goes through loadConversations, which
 * requests the latest notification first and starts page 1 of messages only from that callback.
 * Later pages come from onLoadMore through a separate callback that merges instead of replacing.
 * Realtime messages and unread broadcasts update the list while the fragment is resumed; otherwise
 * they set pendingRefresh so that onResume reloads. The fields page, hasMore, refreshRequested and
 * awaitingNotificationLoad carry state between these calls and callbacks.
 */
package com.velnevio.ringmd.screens.conversation;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import app.cache.AppCache;
import app.listener.MessageListener;
import app.listener.RealtimeEventManager;
import app.api.MessageApi;
import app.api.NotificationService;
import app.api.RequestCallback;
import app.api.RequestFacade;

import com.velnevio.ringmd.application.SessionManager;
import com.velnevio.ringmd.customview.PullEventRecyclerView;
import com.velnevio.ringmd.datamodel.model.Message;
import com.velnevio.ringmd.datamodel.model.RingNotification;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.base.BaseFragment;
import com.velnevio.ringmd.screens.conversation.adapter.ConversationAdapter;

import java.util.ArrayList;
import java.util.List;

public class ConversationsFragment extends BaseFragment implements PullEventRecyclerView.OnPullEventListener {
    /**
     * Current thread list shown by the adapter; messagesCallback replaces it, while updateMessage
     * and upsertMessage edit it in place.
     */
    private List<Message> messages = new ArrayList<>();

    /**
     * Highest-id notification seen so far; showNotification only moves it forward, and
     * refreshAdapter counts it as content when deciding on the empty view.
     */
    private RingNotification newestNotification;

    /**
     * One-based page of the last message request; loadConversations resets it to 1, and it is
     * stepped back when a further page fails or comes back empty.
     */
    private int page = 1;
    private final int pageSize = RequestFacade.getPoolLimit();

    private View emptyView;
    private PullEventRecyclerView conversationsList;

    private ConversationAdapter adapter;

    private RealtimeEventManager messageEventBus;
    private LocalBroadcastManager broadcastManager;

    private User currentUser;

    /**
     * True while another page may exist; onLoadMore requests nothing while it is false.
     */
    private boolean hasMore;

    /**
     * Set when a realtime change arrives while the fragment is not resumed, so that onResume
     * reloads the list.
     */
    private boolean pendingRefresh;

    /**
     * Kept for loadMessages because the message load starts later in notificationsCallback, not in
     * loadConversations.
     */
    private boolean refreshRequested;
    /**
     * Lets only the first notification success start the message load for a given
     * loadConversations call.
     */
    private boolean awaitingNotificationLoad;

    /**
     * Latest highlighted conversation ids, kept so that an adapter created later in refreshAdapter
     * starts with them.
     */
    private long[] conversationIds;

    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isResumed()) {
                // Get the newest notification
                long[] notificationIds = intent.getLongArrayExtra("X_NOTIFICATION_IDS");
                if (notificationIds == null) {
                    return;
                }

                // Picks the largest id: {5, 12, 9} gives 12, and if every id is 0 or below it
                // stays 0.
                long newestId = 0;
                for (long id : notificationIds) {
                    if (newestId < id) {
                        newestId = id;
                    }
                }

                RingNotification n = AppCache.getInstance(getActivity()).getNotification(newestId);
                if (n != null) {
                    showNotification(n);
                }
            }
        }
    };

    private final BroadcastReceiver conversationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unlike the notification receiver, which drops broadcasts while paused, this one
            // marks a pending refresh so that the list is reloaded on resume.
            if (isResumed()) {
                long[] ids = intent.getLongArrayExtra("X_CONVO_IDS");
                if (ids != null) {
                    conversationIds = ids;
                    if (adapter != null) {
                        adapter.setHighlightedIds(conversationIds);
                    }
                }
            } else {
                pendingRefresh = true;
            }
        }
    };

    private final MessageListener messageListener = new MessageListener() {
        @Override
        public void onMessage(Message message) {
            if (isResumed()) {
                message.getSender().setStatus(2);
                updateMessage(message);
            } else {
                pendingRefresh = true;
            }
        }
    };

    private final RequestCallback<List<Message>> messagesCallback = new RequestCallback<List<Message>>() {
        @Override
        public void onSuccess(List<Message> data, boolean isRequestFinish) {
            if (!stillShowing()) {
                return;
            }

            // Replaces the whole list, so page 1 from a reload discards any pages loaded earlier.
            messages = data;
            refreshAdapter();

            // Refresh and progress indicators are cleared once the request has finished; an
            // earlier delivery from the cache leaves them running.
            if (isRequestFinish) {
                conversationsList.setRefreshing(false);
                conversationsList.showProgressAnim(false);
            }

            // Load-more is enabled only for a full final page. With pageSize 20, 20 items enable
            // it, while 19 items or an earlier delivery from the cache disable it.
            hasMore = isRequestFinish && (data.size() == pageSize);
            conversationsList.setLoadingMoreEnable(hasMore);
            conversationsList.setLoadingMore(false);
            conversationsList.checkLoadMore();
        }

        @Override
        public void onFailure(String errorMessage) {
            if (!stillShowing()) {
                return;
            }

            // The existing list is kept on failure; refreshAdapter still creates or updates the
            // adapter so that the empty view matches it.
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
            refreshAdapter();
            conversationsList.checkLoadMore();
            conversationsList.setRefreshing(false);
            conversationsList.setLoadingMore(false);
            conversationsList.showProgressAnim(false);
        }
    };

    private final RequestCallback<List<Message>> moreMessagesCallback = new RequestCallback<List<Message>>() {
        @Override
        public void onSuccess(List<Message> data, boolean isRequestFinish) {
            if (!stillShowing()) {
                return;
            }

            // An empty page also leaves hasMore false, and page is stepped back to the last page
            // that returned data: if page 3 comes back empty, page returns to 2.
            if (!data.isEmpty()) {
                // Merges by thread: a page item whose thread is already listed replaces that
                // entry, and the rest are appended at the end.
                addNewMessages(data);
                adapter.notifyDataSetChanged();
            } else {
                page--;
            }

            hasMore = isRequestFinish && (data.size() == pageSize);
            conversationsList.setLoadingMoreEnable(hasMore);
            conversationsList.setLoadingMore(false);
            conversationsList.showProgressAnim(false);
            conversationsList.checkLoadMore();
        }

        @Override
        public void onFailure(String errorMessage) {
            if (!stillShowing()) {
                return;
            }

            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
            // Undoes the increment from onLoadMore and turns load-more off until the next full
            // load sets hasMore again.
            page--;
            hasMore = false;
            conversationsList.setLoadingMore(false);
            conversationsList.setLoadingMoreEnable(false);
        }
    };

    private final RequestCallback<List<RingNotification>> notificationsCallback = new RequestCallback<List<RingNotification>>() {
        @Override
        public void onSuccess(List<RingNotification> data, boolean isRequestFinish) {
            // The first item of the notification result is taken as the newest; showNotification
            // still ignores it if its id is below the one already held.
            if (stillShowing()) {
                if (data != null && !data.isEmpty()) {
                    showNotification(data.get(0));
                }
            }

            // Runs even when the fragment is no longer showing; the message callbacks check
            // stillShowing themselves.
            if (awaitingNotificationLoad) {
                // Load messages
                MessageApi.loadMessages(refreshRequested, null, page, pageSize, messagesCallback);
                awaitingNotificationLoad = false;
            }
        }

        @Override
        public void onFailure(String errorMessage) {
            // A failed notification request still starts the message load, but only while the
            // fragment is showing.
            if (stillShowing()) {
                refreshAdapter();

                // Load messages
                MessageApi.loadMessages(refreshRequested, null, page, pageSize, messagesCallback);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        messageEventBus = RealtimeEventManager.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.conversations_fragment, container, false);

        currentUser = SessionManager.getInstance(getActivity()).getUser();

        emptyView = v.findViewById(R.id.empty);

        conversationsList = (PullEventRecyclerView) v.findViewById(R.id.conversations_list);
        conversationsList.setOnPullEventListener(this);
        // The refresh spinner stays on until messagesCallback sees the finished request or a
        // failure.
        conversationsList.setRefreshing(true);
        conversationsList.showDividerDecoration();

        loadConversations(false);

        // Remove any user message notifications
        NotificationService.cancelNotificationAsync(17, -1L);

        messageEventBus.addMessageListener(messageListener);

        // Listen for realtime event updates
        IntentFilter filter = new IntentFilter("com.velnevio.ringmd.ACTION_UNREAD_UPDATED");
        // Both receivers listen for the same unread-updated action, and each reads its own id
        // extra from the broadcast.
        broadcastManager.registerReceiver(conversationReceiver, filter);
        broadcastManager.registerReceiver(notificationReceiver, filter);

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Views and adapter are dropped here, and the request callbacks check stillShowing before
        // they touch them.
        emptyView = null;
        conversationsList = null;
        adapter = null;

        messageEventBus.removeMessageListener(messageListener);

        broadcastManager.unregisterReceiver(conversationReceiver);
        broadcastManager.unregisterReceiver(notificationReceiver);
    }

    @Override
    public void onLoadMore() {
        // page is advanced before the request so that moreMessagesCallback can step it back if
        // that page fails or is empty.
        if (hasMore) {
            page++;
            MessageApi.loadMessages(false, null, page, pageSize, moreMessagesCallback);
        }
    }

    @Override
    public void onRefresh() {
        // A pull forces a request to the server, while the other reloads pass false.
        loadConversations(true);
    }

    @Override
    public void onResume() {
        if (pendingRefresh) {
            conversationsList.setRefreshing(true);
            loadConversations(false);
            // loadConversations sets hasMore to true, so it is cleared here to keep load-more off
            // until messagesCallback recomputes it from the first page.
            hasMore = false;
        }
        super.onResume();
    }

    /**
     * Realtime merge: a message on a listed thread replaces that entry in place, and otherwise it
     * is inserted at the top as the newest thread.
     */
    private void updateMessage(Message message) {
        boolean isNewMessage = true;
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).isSameThread(message)) {
                isNewMessage = false;
                messages.set(i, message);
                break;
            }
        }

        if (isNewMessage) {
            messages.add(0, message);
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Resets paging and starts the two-step load, with the notification request first and the
     * messages after it in notificationsCallback. A fetched notification is therefore set before
     * the first message result decides on the empty view.
     */
    private void loadConversations(boolean forceFromServer) {
        page = 1;
        hasMore = true;

        refreshRequested = forceFromServer;
        awaitingNotificationLoad = true;
        NotificationService.getNotifications(1, 1, notificationsCallback);
    }

    /**
     * Creates the adapter and attaches it to the list on the first call; later calls only push the
     * current messages and notification into it. The empty view shows only when there are no
     * messages and no notification.
     */
    private void refreshAdapter() {
        if (adapter == null) {
            adapter = new ConversationAdapter((BaseActivity) getActivity(), messages, currentUser);
            adapter.setHighlightedIds(conversationIds);
            adapter.setNotification(newestNotification);
            conversationsList.setAdapter(adapter);
        } else {
            adapter.setNotification(newestNotification);
            adapter.setMessages(messages);
        }

        if (messages.isEmpty() && newestNotification == null) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns how many page items were new threads rather than replacements.
     */
    private int addNewMessages(List<Message> messages) {
        int count = 0;

        for (Message m : messages) {
            if (upsertMessage(m)) {
                count++;
            }
        }

        return count;
    }

    /**
     * Add message or update existing conversation. Return true if message was added otherwise
     * return false.
     */
    private boolean upsertMessage(Message message) {
        for (int i = 0; i < messages.size(); i++) {
            Message m = messages.get(i);
            if (m.isSameThread(message)) {
                messages.set(i, message);
                return false;
            }
        }

        // New threads from later pages go at the end, below the ones already loaded.
        messages.add(message);
        return true;
    }

    private void showNotification(RingNotification notification) {
        // A tie replaces the current notification: with id 7 held, another id 7 is taken and an id
        // 6 is ignored.
        if (newestNotification == null || notification.getId() >= newestNotification.getId()) {
            newestNotification = notification;

            if (adapter != null) {
                adapter.setNotification(notification);
                adapter.notifyDataSetChanged();
            }

            // newestNotification was just set, so this branch hides the empty view.
            if (messages.isEmpty() && newestNotification == null) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
    }
}
