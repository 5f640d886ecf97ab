/*
 * Shows the session user's recent requests as a paged, pull-to-refresh list. The first page loads
 * after the server time has been synced, or at once if it is already held. It reloads on pull, on
 * resume after a missed update, or when a local broadcast reports an appointment accepted or
 * finished. Two callbacks share the requests list, the page counter and the hasMore flag:
 * refreshCallback replaces the list starting from page 1, while loadMoreCallback appends the next
 * page and steps the counter back when that page comes back empty or fails. The adapter is built
 * on the first result and dropped with the view.
 */
package com.velnevio.ringmd.screens.callrequest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.api.NoOpCallback;
import app.api.RequestCallback;
import app.api.RequestFacade;
import app.api.RequestService;
import app.api.SettingsRequests;

import com.velnevio.ringmd.application.SessionManager;
import com.velnevio.ringmd.customview.PullEventRecyclerView;
import com.velnevio.ringmd.customview.RingTextView;
import com.velnevio.ringmd.datamodel.model.Request;
import com.velnevio.ringmd.datamodel.model.datetime.ReliableTime;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.base.BaseFragment;
import com.velnevio.ringmd.screens.callrequest.adapter.ConsultationReportsAdapter;

import java.util.ArrayList;
import java.util.List;

public class AppointmentListFragment extends BaseFragment implements PullEventRecyclerView.OnPullEventListener {

    private PullEventRecyclerView appointmentsList;
    private RingTextView emptyView;
    private ConsultationReportsAdapter adapter;
    /**
     * Refresh clears and refills this list, and load-more appends to it.
     */
    private List<Request> requests;
    /**
     * Number of the last page requested, counted from 1; loadFirstPage resets it to 1, and
     * onLoadMore raises it before each request.
     */
    private int page;
    /**
     * Rows per page, from RequestFacade.getPoolLimit(); a page shorter than this ends paging.
     */
    private int pageSize;
    /**
     * Turned off by a short page or a failed load-more; onLoadMore does nothing while it is false,
     * until loadFirstPage sets it again.
     */
    private boolean hasMore;
    /**
     * Set when an update broadcast arrives while the fragment is not resumed, so that onResume
     * reloads once.
     */
    private boolean pendingReload;
    private LocalBroadcastManager bManager;
    private User user;
    /**
     * Server time from SettingsRequests.syncTime, passed to the adapter when the adapter is built;
     * it is fetched only while still null.
     */
    private ReliableTime serverTime;

    /**
     * pageSize is read here and again in onCreateView, so it holds a value before any view exists.
     */
    public AppointmentListFragment() {
        requests = new ArrayList<>();
        pageSize = RequestFacade.getPoolLimit();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same manager registers the receiver in onCreateView and unregisters it in
        // onDestroyView.
        bManager = LocalBroadcastManager.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View mainView = inflater.inflate(R.layout.packages_fragment_layout, container, false);

        // Without a session user the bare layout is returned: no list setup and no receiver, and
        // onViewCreated also skips loading.
        user = SessionManager.getInstance(getActivity()).getUser();
        if(user == null) {
            return mainView;
        }

        pageSize = RequestFacade.getPoolLimit();
        appointmentsList = (PullEventRecyclerView) mainView.findViewById(R.id.appointments_list);
        emptyView = (RingTextView) mainView.findViewById(R.id.empty);
        emptyView.setText(R.string.no_consultations);

        appointmentsList.setOnPullEventListener(this);
        // The spinner shows at once because the first load starts later in onViewCreated, possibly
        // after a time-sync round trip.
        appointmentsList.setRefreshing(true);
        appointmentsList.showDividerDecoration();

        IntentFilter statusUpdateIntentFilter = new IntentFilter("com.velnevio.ringmd.ACTION_APPOINTMENT_UPDATED");
        bManager.registerReceiver(updateReceiver, statusUpdateIntentFilter);

        return mainView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // View-bound fields are dropped; nulling adapter makes the next updateAdapter build a new
        // adapter and attach it to the new list view.
        emptyView = null;
        appointmentsList = null;
        adapter = null;
        bManager.unregisterReceiver(updateReceiver);
    }

    @Override
    public void onLoadMore() {
        // Example: once page 1 returns a full page, pulling up requests page 2; if page 2 comes
        // back empty, loadMoreCallback sets page back to 1.
        if(hasMore) {
            page++;
            RequestService.loadRecentRequests(page, pageSize, loadMoreCallback);
        }
    }

    @Override
    public void onRefresh() {
        loadFirstPage();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the reload that updateReceiver deferred, then clears the flag so the reload happens
        // only once.
        if(pendingReload) {
            appointmentsList.setRefreshing(true);
            loadFirstPage();
            pendingReload = false;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(user == null) {
            return;
        }
        if(serverTime == null) {
            // serverTime is stored before loading, so the adapter built by the first refresh
            // receives it.
            SettingsRequests.syncTime(new NoOpCallback<ReliableTime>() {
                @Override
                public void onSuccess(ReliableTime result, boolean isRequestFinish) {
                    serverTime = result;
                    loadFirstPage();
                }
            });
        } else {
            loadFirstPage();
        }
    }

    private void updateEmptyView() {
        if(requests.isEmpty())
            emptyView.setVisibility(View.VISIBLE);
        else
            emptyView.setVisibility(View.GONE);
    }

    /**
     * Resets paging and asks for page 1; the result goes to refreshCallback, which replaces the
     * list instead of appending to it.
     */
    private void loadFirstPage() {
        page = 1;
        hasMore = true;
        RequestService.loadRecentRequests(page, pageSize, refreshCallback);
    }

    /**
     * The first call builds the adapter from the list, user and server time and attaches it; later
     * calls pass the list in again. Both paths then update the empty label.
     */
    private void updateAdapter() {
        if(adapter == null) {
            adapter = new ConsultationReportsAdapter((BaseActivity) getActivity(), requests, user, serverTime);
            appointmentsList.setAdapter(adapter);
        } else {
            adapter.setRequests(requests);
        }
        updateEmptyView();
    }

    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts with accepted or finished set to true start a reload; all other
            // broadcasts are ignored.
            if(intent.getBooleanExtra("accepted", false) || intent.getBooleanExtra("finished", false)) {
                if(isResumed()) {
                    appointmentsList.setRefreshing(true);
                    loadFirstPage();
                } else {
                    pendingReload = true;
                }
            }
        }
    };

    private final RequestCallback<List<Request>> loadMoreCallback = new RequestCallback<List<Request>>() {

        @Override
        public void onSuccess(final List<Request> result, final boolean isRequestFinish) {
            if(stillShowing()) {
                // An empty page adds nothing and takes page back one step, so the next load-more
                // asks for the same page again.
                if(!result.isEmpty()) {
                    requests.addAll(result);
                    adapter.notifyDataSetChanged();
                } else {
                    page--;
                }
                // Spinners and paging flags change only on the call with isRequestFinish true.
                if(isRequestFinish) {
                    appointmentsList.setLoadingMore(false);
                    appointmentsList.showProgressAnim(false);
                    // Example with pageSize 20: a page of 20 rows keeps paging open and lets the
                    // list check for more, while a page of 7 or 0 rows ends paging.
                    if(result.size() < pageSize) {
                        hasMore = false;
                        appointmentsList.setLoadingMoreEnable(false);
                    } else {
                        appointmentsList.checkLoadMore();
                    }
                }
            }
        }

        @Override
        public void onFailure(final String error) {
            if(stillShowing()) {
                // The failed page is not counted, and paging stays off until the next refresh
                // turns hasMore back on.
                page--;
                hasMore = false;
                appointmentsList.showProgressAnim(false);
                appointmentsList.setLoadingMore(false);
                appointmentsList.setLoadingMoreEnable(false);
            }
        }
    };

    private final RequestCallback<List<Request>> refreshCallback = new RequestCallback<List<Request>>() {

        @Override
        public void onSuccess(final List<Request> result, final boolean isRequestFinish) {
            if(stillShowing()) {
                // Every onSuccess replaces the whole list, so when one request reports more than
                // once, only the latest result remains.
                requests.clear();
                requests.addAll(result);
                updateAdapter();

                if(isRequestFinish) {
                    appointmentsList.setRefreshing(false);
                    appointmentsList.setLoadingMore(false);
                    appointmentsList.showProgressAnim(false);
                    if(result.size() < pageSize) {
                        hasMore = false;
                        appointmentsList.setLoadingMoreEnable(false);
                    } else {
                        // Load-more is turned back on here because an earlier short page or
                        // failure may have disabled it.
                        appointmentsList.setLoadingMoreEnable(true);
                        appointmentsList.checkLoadMore();
                    }
                }
            }
        }

        @Override
        public void onFailure(final String error) {
            if(stillShowing()) {
                // On failure the list keeps its old rows, but the adapter and empty label are
                // still set up, so a failed first load shows the empty message.
                updateAdapter();

                appointmentsList.setRefreshing(false);
                appointmentsList.setLoadingMoreEnable(false);
                appointmentsList.showProgressAnim(false);
            }
        }
    };
}
