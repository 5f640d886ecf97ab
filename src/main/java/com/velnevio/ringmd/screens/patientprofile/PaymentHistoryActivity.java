/*
 * Shows the user's payment history as a paged list with pull-to-refresh and load-more.
 * loadFirstPage resets to page 1 and sends the request with refreshCallback, which replaces the
 * whole list. onLoadMore moves to the next page and uses loadMoreCallback, which appends to it.
 * Once a request reports it is finished, both callbacks compare the result size with pageSize to
 * decide whether more pages may exist and whether load-more stays on. onDestroy nulls the views
 * and list, and every callback returns early when list is null or the activity is finishing.
 */
package com.velnevio.ringmd.screens.patientprofile;

import android.os.Bundle;
import android.view.View;

import app.api.RequestCallback;
import app.api.RequestFacade;
import app.api.UserRequests;

import com.velnevio.ringmd.customview.PullEventRecyclerView;
import com.velnevio.ringmd.datamodel.model.payment.PaymentHistory;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.patientprofile.adapter.PaymentHistoryAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * This Activity loads user's payment history
 */

public class PaymentHistoryActivity extends BaseActivity implements PullEventRecyclerView.OnPullEventListener {

    private PullEventRecyclerView list;
    private View emptyView;
    /**
     * One-based index of the last page requested; set to 1 by loadFirstPage and moved up or down
     * by the load-more path.
     */
    private int page;
    /**
     * Cleared when a page returns fewer rows than pageSize or a load-more fails, which stops
     * onLoadMore from sending further requests.
     */
    private boolean hasMore;
    private List<PaymentHistory> payments = new ArrayList<>();
    private final int pageSize = RequestFacade.getPoolLimit();
    private PaymentHistoryAdapter adapter;

    /**
     * When true, onResume shows the refresh spinner, reloads from page 1 and clears the flag.
     */
    private boolean refreshPending;

    private void updateAdapter() {
        if (adapter == null) {
            adapter = new PaymentHistoryAdapter(this, payments);
            list.setAdapter(adapter);
        } else {
            adapter.setPayments(payments);
        }
        // The list and the empty view are shown in turn, so exactly one of them is visible.
        if (payments.isEmpty()) {
            list.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            list.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_history_activity);

        emptyView = findViewById(R.id.empty);
        list = (PullEventRecyclerView) findViewById(R.id.payment_history_list);
        list.setOnPullEventListener(this);
        list.setLoadingMoreEnable(false);
        list.setRefreshing(true);
        list.showDividerDecoration();

        // The spinner was started just above and is stopped by refreshCallback when the request
        // finishes.
        loadFirstPage(false);

        setTitle(getString(R.string.payment_history));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter = null;
        list = null;
        payments = null;
    }

    @Override
    public void onLoadMore() {
        if (hasMore) {
            // The page is raised before the request and lowered again by loadMoreCallback when the
            // page is empty or the request fails.
            page++;
            UserRequests.getPaymentHistory(page, pageSize, loadMoreCallback);
        }
    }

    @Override
    public void onRefresh() {
        loadFirstPage(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (refreshPending) {
            list.setRefreshing(true);
            loadFirstPage(true);
            refreshPending = false;
        }
    }

    private void loadFirstPage(boolean refresh) {
        page = 1;
        hasMore = true;
        UserRequests.getPaymentHistory(page, pageSize, refreshCallback);
    }

    private final RequestCallback<List<PaymentHistory>> loadMoreCallback = new RequestCallback<List<PaymentHistory>>() {

        @Override
        public void onSuccess(List<PaymentHistory> collection, boolean isRequestFinish) {
            // Results can arrive after onDestroy (finish or recreation), which nulls the list and
            // views.
            if (isFinishing() || list == null) {
                return;
            }
            if (!collection.isEmpty()) {
                payments.addAll(collection);
                adapter.notifyDataSetChanged();
            } else {
                // An empty page undoes the increment, so the next load-more asks for the same page
                // again.
                page--;
            }
            // State and paging are updated only on the call that marks the request finished, so
            // earlier onSuccess calls for the same request just append rows.
            if (isRequestFinish) {
                list.setLoadingMore(false);
                list.showProgressAnim(false);
                // With a pageSize of 20, a page of 7 rows ends paging, while a page of 20 turns
                // load-more back on and checks at once whether the list needs more.
                if (collection.size() < pageSize) {
                    hasMore = false;
                    list.setLoadingMoreEnable(false);
                } else {
                    list.setLoadingMoreEnable(true);
                    list.checkLoadMore();
                }
            }
        }

        @Override
        public void onFailure(String error) {
            if (isFinishing() || list == null) {
                return;
            }
            // A failed page is given back and paging stops until a refresh resets hasMore in
            // loadFirstPage.
            page--;
            hasMore = false;
            list.showProgressAnim(false);
            list.setLoadingMore(false);
            list.setLoadingMoreEnable(false);
        }
    };

    private final RequestCallback<List<PaymentHistory>> refreshCallback = new RequestCallback<List<PaymentHistory>>() {

        @Override
        public void onSuccess(List<PaymentHistory> collection, boolean isRequestFinish) {
            if (isFinishing() || list == null) {
                return;
            }
            // The refreshed first page replaces the whole list, so rows from earlier load-more
            // pages are dropped.
            payments = collection;
            updateAdapter();
            if (isRequestFinish) {
                list.setRefreshing(false);
                list.setLoadingMore(false);
                list.showProgressAnim(false);

                if (collection.size() < pageSize) {
                    hasMore = false;
                    list.setLoadingMoreEnable(false);
                } else {
                    list.setLoadingMoreEnable(true);
                    list.checkLoadMore();
                }
            }
        }

        @Override
        public void onFailure(String error) {
            if (isFinishing() || list == null) {
                return;
            }
            // On failure any rows already loaded are kept; the adapter is only rebuilt to show the
            // empty view when nothing has loaded yet.
            if (payments == null || payments.isEmpty()) {
                updateAdapter();
            }
            list.setRefreshing(false);
            list.setLoadingMoreEnable(false);
            list.showProgressAnim(false);
        }
    };

    @Override
    protected boolean shouldTrackPage() {
        return true;
    }

    @Override
    protected String getPageName() {
        return "Purchases page";
    }
}
