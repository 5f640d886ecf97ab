/*
 * Shows one status-filtered list of call requests ("accepted", "finished" or "requested") inside
 * AppointmentsActivity's tabs. The list either comes from the server page by page, or arrives
 * ready-made in the arguments. For server lists, onCreateView syncs a reliable time and then calls
 * loadRequests. refreshCallback replaces the list and sets paging state, and onLoadMore with
 * loadMoreCallback appends further pages while hasMore holds. Appointment-update broadcasts
 * trigger a refresh now, or on the next resume if the fragment is not resumed. The adapter shares
 * the requests list, so callbacks change the list and then notify or reset the adapter.
 */
package com.velnevio.ringmd.screens.callrequest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.api.NoOpCallback;
import app.api.RequestCallback;
import app.api.RequestFacade;
import app.api.RequestService;
import app.api.SettingsRequests;
import app.util.AnalyticsTracker;

import com.velnevio.ringmd.application.SessionManager;
import com.velnevio.ringmd.customview.PullEventRecyclerView;
import com.velnevio.ringmd.customview.RingTextView;
import com.velnevio.ringmd.datamodel.model.Request;
import com.velnevio.ringmd.datamodel.model.datetime.ReliableTime;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.base.BaseFragment;
import com.velnevio.ringmd.screens.callrequest.adapter.BaseAppointmentsAdapter;
import com.velnevio.ringmd.screens.callrequest.adapter.CallHistoryAdapter;
import com.velnevio.ringmd.screens.callrequest.adapter.PackagesAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RequestListFragment extends BaseFragment implements
        PullEventRecyclerView.OnPullEventListener, AppointmentsActivity.AppointmentsTabListener {

    private static final String XTRA_FILTER = "X_FILTER";
    private static final String XTRA_REQUEST_LIST = "X_LIST_REQUEST";
    private static final String XTRA_IS_FROM_CALENDAR = "X_IS_FROM_CALENDAR";

    /**
     * Backing list handed to the adapter. It is supplied through the arguments or filled by the
     * callbacks.
     */
    private List<Request> requests;
    /**
     * Copy of the supplied requests. When fromCalendar is set, server results are kept only if
     * this list contains them.
     */
    private List<Request> filterList;
    private BaseAppointmentsAdapter adapter;
    private PullEventRecyclerView recyclerView;
    private RingTextView emptyView;
    private User currentUser;

    /**
     * 0 until the first updateEmptyView; then 1 when the list is empty, 2 otherwise.
     */
    private int emptyReason = 0;
    /**
     * 1-based page of the last load-more request. It is decremented again when that page returns
     * nothing or fails.
     */
    private int pageNumber;
    private int pageSize = RequestFacade.getPoolLimit();
    private int tabCurrent;
    private ReliableTime reliableTime;
    private String filter = "accepted";
    private boolean hasMore;
    private boolean isPractitioner;

    private boolean fromCalendar;
    /**
     * Set when an update broadcast arrives while the fragment is not resumed; onResume consumes
     * it.
     */
    private boolean pendingRefresh;
    private LocalBroadcastManager broadcastManager;

    private BaseActivity parentActivity;

    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any of the three flags triggers a reload; a broadcast with none of them is ignored.
            boolean accepted = intent.getBooleanExtra("accepted", false);
            boolean requested = intent.getBooleanExtra("requested", false);
            boolean finished = intent.getBooleanExtra("finished", false);
            if (accepted || requested || finished) {
                if (isResumed()) {
                    recyclerView.setRefreshing(true);
                    loadRequests(true);
                } else pendingRefresh = true;
            }
        }
    };

    private final RequestCallback<List<Request>> loadMoreCallback = new RequestCallback<List<Request>>() {
        @Override
        public void onSuccess(List<Request> data, boolean isRequestFinish) {
            // Drops results that arrive after the fragment has stopped showing.
            if (!stillShowing()) return;
            // The list, loading and paging state are updated only when isRequestFinish is true.
            // Other deliveries are ignored.
            if (!isRequestFinish) return;
            if (!data.isEmpty()) {
                if (fromCalendar) {
                    for (Request request : data) {
                        // Keeps only requests equal to one in filterList, so membership depends on
                        // Request equality.
                        if (filterList.contains(request)) requests.add(request);
                    }
                } else requests.addAll(data);
                adapter.notifyDataSetChanged();
            } else pageNumber--;

            // For example, with pageSize 20, a page of 7 ends paging.
            recyclerView.setLoadingMore(false);
            recyclerView.showProgressAnim(false);
            //if we got less data than requested, simplify control.
            if (data.size() < pageSize) {
                hasMore = false;
                recyclerView.setLoadingMoreEnable(false);
            } else recyclerView.checkLoadMore();
        }

        @Override
        public void onFailure(String errorMessage) {
            if (!stillShowing()) return;
            // Rolls back the page number and stops paging until the next full refresh resets
            // hasMore.
            pageNumber--;
            hasMore = false;
            updateEmptyView();
            recyclerView.showProgressAnim(false);
            recyclerView.setLoadingMore(false);
            recyclerView.setLoadingMoreEnable(false);
        }
    };

    private final RequestCallback<List<Request>> refreshCallback = new RequestCallback<List<Request>>() {
        @Override
        public void onSuccess(List<Request> data, boolean isRequestFinish) {
            if (!stillShowing()) return;

            // The list is replaced on every delivery, including ones before the request finishes,
            // so early data shows at once. Refresh and paging controls only change once
            // isRequestFinish is true.
            requests.clear();
            if (fromCalendar) {
                for (Request request : data) {
                    if (filterList.contains(request)) requests.add(request);
                }
            } else requests.addAll(data);

            setupAdapter();
            if (isRequestFinish) {
                recyclerView.setRefreshing(false);
                recyclerView.setLoadingMore(false);
                recyclerView.showProgressAnim(false);

                //if we got less data than requested, simplify control. With fromCalendar everything
                //came in one page.
                if (fromCalendar || data.size() < pageSize) {
                    hasMore = false;
                    recyclerView.setLoadingMoreEnable(false);
                } else {
                    recyclerView.setLoadingMoreEnable(true);
                    recyclerView.checkLoadMore();
                }
            }
        }

        @Override
        public void onFailure(String errorMessage) {
            if (!stillShowing()) return;
            // The old list stays in place on failure; only the empty view and the controls are
            // updated.
            updateEmptyView();
            hasMore = false;
            recyclerView.setRefreshing(false);
            recyclerView.setLoadingMoreEnable(false);
            recyclerView.showProgressAnim(false);
        }
    };

    /**
     * The empty text shows only when the list is empty and the parent activity is not showing its
     * how-it-works screen.
     */
    private void updateEmptyView() {
        //update emptyReason
        emptyReason = requests.isEmpty() ? 1 : 2;

        // The how-it-works screen is consulted only when the parent is an active
        // AppointmentsActivity; its return value decides whether the empty text may show.
        boolean howItWorksShown = false;
        if (parentActivity != null && parentActivity.isActive())
            if (parentActivity instanceof AppointmentsActivity)
                howItWorksShown = ((AppointmentsActivity) parentActivity).updateHowItWorksScreen();

        //update empty view.
        if (emptyReason == 1 && !howItWorksShown) {
            // A filter outside these three cases leaves the text as it was but still shows the
            // empty view.
            switch (filter) {
                case "finished":
                    emptyView.setText(isPractitioner
                            ? R.string.prompt_no_completed_sessions : R.string.prompt_no_completed_appointments);
                    break;
                case "accepted":
                    emptyView.setText(isPractitioner
                            ? R.string.prompt_no_sessions : R.string.prompt_no_appointments);
                    break;
                case "requested":
                    emptyView.setText(R.string.prompt_no_purchased_appointments);
                    break;
            }
            emptyView.setVisibility(View.VISIBLE);
        } else emptyView.setVisibility(View.GONE);
    }

    private void setupAdapter() {
        // The adapter is created once per view and nulled in onDestroyView. Doctors get the
        // call-history adapter and everyone else the packages adapter; later calls only pass it
        // the list again.
        if (adapter == null) {
            if (Provider.isDoctor(currentUser)) {
                adapter = new CallHistoryAdapter((BaseActivity) getActivity(), requests, currentUser, reliableTime);
                recyclerView.setAdapter(adapter);
            } else {
                adapter = new PackagesAdapter((BaseActivity) getActivity(), requests, currentUser, reliableTime);
                recyclerView.setAdapter(adapter);
            }
        } else adapter.setRequests(requests);
        updateEmptyView();
    }

    /**
     * Used for lists supplied through the arguments: no paging and no pull-to-refresh.
     */
    private void showInitialState() {
        setupAdapter();
        recyclerView.setRefreshing(false);
        recyclerView.setLoadingMore(false);
        recyclerView.showProgressAnim(false);
        recyclerView.setLoadingMoreEnable(false);
        recyclerView.disablePullToReFresh();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        parentActivity = (BaseActivity) getActivity();
        // Lets AppointmentsActivity call onTabChanged on this fragment when pages change.
        if (parentActivity != null && parentActivity instanceof AppointmentsActivity) {
            ((AppointmentsActivity) parentActivity).addPageSelectionListener(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.packages_fragment_layout, container, false);

        currentUser = SessionManager.getInstance(getActivity()).getUser();
        // Without a session user the bare layout is returned: no list is set up, no data loads and
        // no receiver is registered.
        if (currentUser == null) return root;

        Bundle arguments = getArguments();
        if (arguments != null) {
            // newInstanceWithRequests sets no "tab_current", so the scheduled tab applies in that case.
            filter = arguments.getString(XTRA_FILTER, "accepted");
            tabCurrent = arguments.getInt("tab_current", AppointmentsActivity.scheduledTab);
            requests = arguments.getParcelableArrayList(XTRA_REQUEST_LIST);
            fromCalendar = arguments.getBoolean(XTRA_IS_FROM_CALENDAR);
        }

        // Read again here, so the page size reflects the current pool limit when the view is
        // built.
        pageSize = RequestFacade.getPoolLimit();
        //noinspection ConstantConditions
        isPractitioner = "practitioner".equalsIgnoreCase(currentUser.getRole());
        recyclerView = (PullEventRecyclerView) root.findViewById(R.id.appointments_list);
        emptyView = (RingTextView) root.findViewById(R.id.empty);
        recyclerView.setRefreshing(true);
        recyclerView.showDividerDecoration();

        // No supplied list means server mode, so pull events are wired only in this branch.
        if (requests == null) {
            requests = new ArrayList<>();
            recyclerView.setOnPullEventListener(this);
            // The adapters receive reliableTime, so the time is synced before the first load.
            if (reliableTime == null) {
                SettingsRequests.syncTime(new NoOpCallback<ReliableTime>() {
                    @Override
                    public void onSuccess(ReliableTime data, boolean isRequestFinish) {
                        reliableTime = data;
                        loadRequests(false);
                    }
                });
            } else loadRequests(false);
        } else {
            // A supplied list is copied before the adapter shares the requests list, so filterList
            // stays unchanged by later refreshes.
            filterList = new ArrayList<>();
            filterList.addAll(requests);
            if (reliableTime == null) {
                SettingsRequests.syncTime(new NoOpCallback<ReliableTime>() {
                    @Override
                    public void onSuccess(ReliableTime data, boolean isRequestFinish) {
                        reliableTime = data;
                        // The view may be destroyed before the time sync returns.
                        if (recyclerView == null) return;
                        showInitialState();
                    }
                });
            } else showInitialState();
        }
        // This local IntentFilter shadows the filter field; the status string in the field is
        // unaffected.
        IntentFilter filter = new IntentFilter("com.velnevio.ringmd.ACTION_APPOINTMENT_UPDATED");
        // Registered once per view and unregistered in onDestroyView, matching the view's
        // lifecycle.
        broadcastManager.registerReceiver(updateReceiver, filter);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Views and adapter are released with the view, so callbacks rely on stillShowing before
        // touching them.
        emptyView = null;
        recyclerView = null;
        adapter = null;
        broadcastManager.unregisterReceiver(updateReceiver);
    }

    @Override
    public void onLoadMore() {
        // hasMore is cleared by short pages and failures; only loadRequests sets it again.
        if (hasMore) {
            pageNumber++;
            RequestService.loadRequestsByStatus(false, filter, pageNumber, pageSize, loadMoreCallback);
        }
    }

    @Override
    public void onRefresh() {
        loadRequests(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Performs the refresh that updateReceiver deferred while the fragment was not resumed.
        if (pendingRefresh) {
            recyclerView.setRefreshing(true);
            loadRequests(true);
            pendingRefresh = false;
        }
    }

    public int getEmptyReason() {
        return emptyReason;
    }

    @Override
    public void onTabChanged(int selected) {
        // Only the fragment that owns the newly selected tab reacts, so one tab change logs a
        // single page view.
        if (tabCurrent == selected && stillShowing()) {
            updateEmptyView();
            String pageName = null;
            HashMap<String, String> properties = AnalyticsTracker.newParamMap();
            if (selected == AppointmentsActivity.scheduledTab) {
                pageName = "Upcoming consultations page";
            } else if (selected == AppointmentsActivity.completedTab) {
                pageName = "Completed consultations page";
            }

            // Tabs other than scheduled and completed log no event.
            if (!TextUtils.isEmpty(pageName)) {
                properties.put("Page name", pageName);
                AnalyticsTracker.logEventWithParams("View page", properties);
            }
        }
    }

    /**
     * Builds a fragment that loads its list from the server for one status and tab.
     */
    public static RequestListFragment newInstance(String filter, int tabCurrent, boolean isFromCalendar) {
        RequestListFragment fragment = new RequestListFragment();
        Bundle args = new Bundle();
        args.putString(XTRA_FILTER, filter);
        args.putInt("tab_current", tabCurrent);
        args.putBoolean(XTRA_IS_FROM_CALENDAR, isFromCalendar);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a fragment that shows the given requests; without "tab_current" its tab is the
     * scheduled tab.
     */
    public static RequestListFragment newInstanceWithRequests(String filter,
                                                        ArrayList<Request> requests, boolean isFromCalendar) {
        RequestListFragment fragment = new RequestListFragment();
        Bundle args = new Bundle();
        args.putString(XTRA_FILTER, filter);
        args.putParcelableArrayList(XTRA_REQUEST_LIST, requests);
        args.putBoolean(XTRA_IS_FROM_CALENDAR, isFromCalendar);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Restarts paging at page 1 with hasMore true. In fromCalendar mode all "unscheduled" requests
     * come in one call, which is why refreshCallback turns paging off in that mode.
     */
    private void loadRequests(boolean force) {
        pageNumber = 1;
        hasMore = true;
        if (fromCalendar) {
            RequestService.fetchAllRequests("unscheduled", refreshCallback);
        } else
            RequestService.loadRequestsByStatus(force, filter, pageNumber, pageSize, refreshCallback);
    }
}
