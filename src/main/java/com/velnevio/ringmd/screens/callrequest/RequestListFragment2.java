/*
 * Shows one tab of package requests, either loaded page by page from the server or taken from a
 * list passed in the arguments. When no list is passed, onCreateView first syncs reliable time and
 * then loads page 1 through refreshCallback. Pull-to-refresh and the appointment-updated local
 * broadcast also restart at page 1, and onLoadMore fetches later pages through loadMoreCallback.
 * Both callbacks change the same packages list the adapter was given, then updateEmptyView
 * switches the empty prompt. When fromCalendar is set, only results that match an entry of
 * originalPackages are kept, and page 1 asks for Integer.MAX_VALUE rows so that one request
 * returns everything.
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
import app.api.PackageRepository;
import app.api.RequestCallback;
import app.api.RequestFacade;
import app.api.SettingsRequests;

import com.velnevio.ringmd.application.SessionManager;
import com.velnevio.ringmd.customview.PullEventRecyclerView;
import com.velnevio.ringmd.customview.RingTextView;
import com.velnevio.ringmd.datamodel.model.PackageRequest;
import com.velnevio.ringmd.datamodel.model.Request;
import com.velnevio.ringmd.datamodel.model.datetime.ReliableTime;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.base.BaseFragment;
import com.velnevio.ringmd.screens.callrequest.adapter.PackageRequestAdapter;

import java.util.ArrayList;
import java.util.List;

public class RequestListFragment2 extends BaseFragment implements PullEventRecyclerView.OnPullEventListener,
        AppointmentsActivity.AppointmentsTabListener {
    /**
     * Rows requested per page when not fromCalendar. It is also the threshold: a page with fewer
     * rows is treated as the last one.
     */
    private int pageSize = RequestFacade.getPoolLimit();

    /**
     * 1-based index of the last page requested. loadPackages resets it to 1, onLoadMore advances
     * it, and loadMoreCallback steps it back on an empty page or a failure.
     */
    private int page;
    private String filter = "accepted";
    private int tabIndex;
    /**
     * Gates onLoadMore. Each page-1 load sets it to true, and a short page, a failure or a
     * fromCalendar load sets it to false.
     */
    private boolean hasMore;
    /**
     * Set when an update broadcast arrives while the fragment is not resumed, and cleared in
     * onResume after that reload starts.
     */
    private boolean pendingRefresh;

    private User user;
    private ReliableTime reliableTime;
    private BaseActivity activity;
    private PackageRequestAdapter adapter;
    private PullEventRecyclerView listView;
    private RingTextView emptyText;

    private List<PackageRequest> packages;
    /**
     * Stays 0 until updateEmptyView first runs, then holds 1 for an empty list or 2 for a list
     * with rows. getEmptyState exposes it.
     */
    private int emptyState = 0;
    private LocalBroadcastManager broadcastManager;
    private boolean fromCalendar;
    /**
     * Copy of the list passed in the arguments. In fromCalendar mode it is the set that server
     * results are matched against.
     */
    private List<PackageRequest> originalPackages;

    /**
     * Registered in onCreateView and unregistered in onDestroyView. It reloads page 1 only for
     * broadcasts that carry a true "accepted" or "finished" extra.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean shouldUpdateApt = intent.getBooleanExtra("accepted", false)
                    || intent.getBooleanExtra("finished", false);
            if (shouldUpdateApt) {
                // A reload that arrives while the fragment is not resumed is deferred to onResume
                // rather than started now.
                if (isResumed()) {
                    listView.setRefreshing(true);
                    loadPackages(true);
                } else {
                    // refresh later
                    pendingRefresh = true;
                }
            }
        }
    };

    /**
     * packages must be non-null here. The "completed" prompt is used only for the finished filter,
     * so an empty accepted tab gets the generic prompt.
     */
    private void updateEmptyView() {
        // 1: no items, 2: items shown
        emptyState = packages.isEmpty() ? 1 : 2;
        // The empty text shows only when the host is not an active AppointmentsActivity showing its
        // how-it-works screen. Any other host shows it whenever the list is empty.
        final boolean howItWorksShown = activity != null && activity.isActive() && activity instanceof AppointmentsActivity
                && ((AppointmentsActivity) activity).updateHowItWorksScreen();
        if (emptyState == 1 && !howItWorksShown) {
            // show empty view
            if ("finished".equalsIgnoreCase(filter)) {
                emptyText.setText(R.string.prompt_no_completed_sessions);
            } else {
                emptyText.setText(R.string.prompt_no_sessions);
            }
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
        }
    }

    /**
     * Display-only mode for a list passed in the arguments. Spinners stop, and both load-more and
     * pull-to-refresh are turned off, because this path never attaches the pull listener.
     */
    private void resetList() {
        refreshAdapter();

        listView.setRefreshing(false);
        listView.setLoadingMore(false);
        listView.showProgressAnim(false);
        listView.setLoadingMoreEnable(false);
        listView.disablePullToReFresh();
    }

    /**
     * The first call builds the adapter around the packages reference, and later calls hand it the
     * same list again. Both paths end by re-evaluating the empty text.
     */
    private void refreshAdapter() {
        if (adapter == null) {
            adapter = new PackageRequestAdapter((BaseActivity) getActivity(), packages, user);
            listView.setAdapter(adapter);
        } else {
            adapter.setRequests(packages);
        }
        updateEmptyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Lets onTabChanged re-evaluate the empty text when tabs change.
        activity = (BaseActivity) getActivity();
        if (activity != null && activity instanceof AppointmentsActivity) {
            ((AppointmentsActivity) activity).addPageSelectionListener(this);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained in onCreate so the same manager exists for registration in onCreateView and for
        // unregistration in onDestroyView.
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.packages_fragment_layout, container, false);

        final SessionManager sessionManager = SessionManager.getInstance(getActivity());
        user = sessionManager.getUser();
        // Without a logged-in user the bare layout is returned before any view lookup, loading or
        // receiver registration.
        if (user == null) {
            return view;
        }

        // The arguments come from one of the newInstance factories. Missing keys fall back to the
        // "accepted" filter and purchasedTab.
        final Bundle args = getArguments();
        if (args != null) {
            filter = args.getString("X_FILTER", "accepted");
            tabIndex = args.getInt("tab_current", AppointmentsActivity.purchasedTab);
            packages = args.getParcelableArrayList("X_LIST_PACKAGES");
            fromCalendar = args.getBoolean("X_IS_FROM_CALENDAR");
        }

        // The pool limit is read again each time the view is created.
        pageSize = RequestFacade.getPoolLimit();

        listView = view.findViewById(R.id.appointments_list);
        emptyText = view.findViewById(R.id.empty);

        // The spinner stays on until the first callback in network mode, and it is switched off at
        // once in the preset-list branch.
        listView.setRefreshing(true);
        listView.showDividerDecoration();

        // A null list means the first factory was used, so rows come from the server. The pull
        // listener is attached only on this path.
        if (packages == null) {
            packages = new ArrayList<>();
            listView.setOnPullEventListener(this);
            // The first load waits for the time sync and runs from its onSuccess.
            if (reliableTime == null) {
                SettingsRequests.syncTime(new NoOpCallback<ReliableTime>() {
                    @Override
                    public void onSuccess(ReliableTime result, boolean isRequestFinish) {
                        reliableTime = result;

                        loadPackages(false);
                    }
                });
            } else {
                loadPackages(false);
            }

        } else {
            // The copy matters because refreshCallback clears packages before testing
            // originalPackages.contains. Sharing one list would empty the set being matched
            // against.
            originalPackages = new ArrayList<>();
            originalPackages.addAll(packages);
            listView.setRefreshing(false);

            if (reliableTime == null) {
                SettingsRequests.syncTime(new NoOpCallback<ReliableTime>() {
                    @Override
                    public void onSuccess(ReliableTime result, boolean isRequestFinish) {
                        reliableTime = result;
                        // The sync callback can run after the view has gone, so the list is reset
                        // only while stillShowing() holds.
                        if (stillShowing()) {
                            resetList();
                        }
                    }
                });
            } else {
                resetList();
            }

        }

        // This local variable hides the filter field. It only names the broadcast action to listen
        // for.
        final IntentFilter filter = new IntentFilter("com.velnevio.ringmd.ACTION_APPOINTMENT_UPDATED");
        broadcastManager.registerReceiver(updateReceiver, filter);
        return view;
    }

    /**
     * Starts over at page 1 and sends the result to refreshCallback, which replaces the rows.
     * fromCalendar asks for Integer.MAX_VALUE rows so that everything arrives in one response.
     */
    private void loadPackages(boolean forceRefresh) {
        page = 1;
        hasMore = true;
        if (fromCalendar) {
            PackageRepository.loadPackageRequests(forceRefresh, filter, page, Integer.MAX_VALUE,
                    refreshCallback);
        } else {
            PackageRepository.loadPackageRequests(forceRefresh, filter, page, pageSize, refreshCallback);
        }

    }

    /**
     * Dropping the adapter makes refreshAdapter build a new one for the next view. Unregistering
     * here pairs with the registration in onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        emptyText = null;
        listView = null;
        adapter = null;
        broadcastManager.unregisterReceiver(updateReceiver);
    }

    @Override
    public void onLoadMore() {
        // The page is advanced before the request. loadMoreCallback steps it back on an empty
        // result or failure, e.g. page 2 → asks for 3 → empty → back to 2.
        if (hasMore) {
            page++;
            PackageRepository.loadPackageRequests(false, filter, page, pageSize, loadMoreCallback);
        }
    }

    @Override
    public void onRefresh() {
        //reset page to 1 to fetch new data
        loadPackages(true);
    }

    /**
     * Runs the reload that updateReceiver deferred while the fragment was not resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (pendingRefresh) {
            listView.setRefreshing(true);
            loadPackages(true);
            pendingRefresh = false;
        }
    }

    public int getEmptyState() {
        return emptyState;
    }

    /**
     * Only the fragment whose tabIndex equals the selected position updates. For example, with
     * tabIndex 1, selecting position 1 refreshes its empty text and selecting position 0 does
     * nothing.
     */
    @Override
    public void onTabChanged(int position) {
        if (tabIndex == position && stillShowing()) {
            updateEmptyView();
        }
    }

    /**
     * Handles page 1. The list is replaced in place, so the adapter holding the same reference
     * sees the new rows. Spinners and hasMore change only when isRequestFinish is true.
     */
    private final RequestCallback<List<PackageRequest>> refreshCallback = new RequestCallback<List<PackageRequest>>() {
        @Override
        public void onSuccess(List<PackageRequest> result, boolean isRequestFinish) {
            // Results that arrive after the view is gone are dropped.
            if (stillShowing()) {
                packages.clear();
                if (fromCalendar) {
                    for (PackageRequest r : result) {
                        // Keeps only results equal to an entry of the passed-in list. For example,
                        // 3 server rows of which 2 are in originalPackages leaves 2 rows shown.
                        if (originalPackages.contains(r)) {
                            packages.add(r);
                        }
                    }

                } else {
                    packages.addAll(result);
                }
                refreshAdapter();

                if (isRequestFinish) {
                    listView.setRefreshing(false);
                    listView.setLoadingMore(false);
                    listView.showProgressAnim(false);
                    // Fewer rows than pageSize means the last page; with pageSize 20, a result of
                    // 15 ends paging. With fromCalendar everything came in one page.
                    if (fromCalendar || result.size() < pageSize) {
                        hasMore = false;
                        listView.setLoadingMoreEnable(false);
                    } else {
                        listView.setLoadingMoreEnable(true);
                        listView.checkLoadMore();
                    }
                }
            }
        }

        // Rows already shown are kept. Paging ends and the spinners stop, but a later refresh can
        // still load page 1.
        @Override
        public void onFailure(String error) {
            if (stillShowing()) {
                updateEmptyView();
                hasMore = false;

                listView.setRefreshing(false);
                listView.setLoadingMoreEnable(false);
                listView.showProgressAnim(false);
            }
        }
    };

    /**
     * Appends pages after the first. Unlike refreshCallback, it ignores deliveries where
     * isRequestFinish is false.
     */
    private final RequestCallback<List<PackageRequest>> loadMoreCallback = new RequestCallback<List<PackageRequest>>() {
        @Override
        public void onSuccess(List<PackageRequest> result, boolean isRequestFinish) {
            if (stillShowing() && isRequestFinish) {
                if (!result.isEmpty()) {
                    if (fromCalendar) {
                        for (PackageRequest r : result) {
                            if (originalPackages.contains(r)) {
                                packages.add(r);
                            }
                        }

                    } else {
                        packages.addAll(result);
                    }

                    // packages was changed in place and the adapter holds that same reference, so
                    // a data-change notice is enough to show the new rows.
                    adapter.notifyDataSetChanged();
                } else {
                    // An empty page puts page back to the last page that returned rows. The size
                    // check below then also ends paging, because 0 is less than pageSize.
                    page--;
                }

                listView.setLoadingMore(false);
                listView.showProgressAnim(false);
                // With pageSize 20, a page of 20 rows keeps load-more active and a page of 19 ends
                // it.
                if (result.size() < pageSize) {
                    hasMore = false;
                    listView.setLoadingMoreEnable(false);
                } else {
                    listView.checkLoadMore();
                }
            }
        }

        // Steps page back so the page index still names the last page loaded, then stops paging.
        @Override
        public void onFailure(String error) {
            if (stillShowing()) {
                page--;
                updateEmptyView();
                hasMore = false;

                listView.showProgressAnim(false);
                listView.setLoadingMore(false);
                listView.setLoadingMoreEnable(false);
            }
        }
    };

    /**
     * No list is stored, so the fragment loads its rows from the server.
     */
    public static RequestListFragment2 newInstance(String filter, int tabIndex, boolean fromCalendar) {
        RequestListFragment2 fragment = new RequestListFragment2();
        final Bundle args = new Bundle();
        args.putString("X_FILTER", filter);
        args.putInt("tab_current", tabIndex);
        args.putBoolean("X_IS_FROM_CALENDAR", fromCalendar);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * No tab index is stored, so tabIndex falls back to AppointmentsActivity.purchasedTab.
     */
    public static RequestListFragment2 newInstance(String filter, ArrayList<Request> list, boolean fromCalendar) {
        RequestListFragment2 fragment = new RequestListFragment2();
        final Bundle args = new Bundle();
        args.putString("X_FILTER", filter);
        // With a list present, the fragment shows it without paging. When fromCalendar is true,
        // that list also limits which rows later reloads keep.
        args.putParcelableArrayList("X_LIST_PACKAGES", list);
        args.putBoolean("X_IS_FROM_CALENDAR", fromCalendar);
        fragment.setArguments(args);
        return fragment;
    }
}
