/*
 * Wraps a RecyclerView inside a SwipeRefreshLayout and reports pull-to-refresh and near-end
 * scrolling to one OnPullEventListener. The internal scroll listener estimates how many items per
 * second the first visible position moves. It passes that rate to checkLoadMore, which widens its
 * trigger distance for faster scrolls, shows the progress bar for the current layout direction,
 * sets the loading flag and calls loadMore. While either the refreshing or the loading-more flag
 * is true, no new load starts. Both flags are cleared only through setRefreshing and
 * setLoadingMore, so the host must reset them once its data arrives.
 */
package com.velnevio.ringmd.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velnevio.ringmd.evideodoc.R;

public class PullEventRecyclerView extends RelativeLayout {

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private OnPullEventListener pullEventListener;
    private LinearLayoutManager mLayoutManager;
    private ProgressBar mProgressBarLoadMore;
    private ProgressBar mProgressBarLoadMoreReverse;

    /**
     * When false, checkLoadMore returns at once, so neither scrolling nor direct calls start a
     * load.
     */
    private boolean mLoadingMoreEnable = true;
    /**
     * Set true when checkLoadMore starts a load and stays true until the host calls
     * setLoadingMore(false); it blocks every further load meanwhile.
     */
    private boolean mIsLoadingMore;
    /**
     * Only setRefreshing changes this; the swipe gesture itself just forwards onRefresh and leaves
     * it unchanged.
     */
    private boolean isRefreshing;


    public PullEventRecyclerView(Context context) {
        this(context, null);
    }

    public PullEventRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullEventRecyclerView(final Context context, AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // In the layout editor nothing is inflated or wired, so all view fields stay null there.
        if (!isInEditMode()) {
            initLayout();
            initEvent();
        }
    }

    private void initEvent() {
        // Refresh is only forwarded; the listener is read at swipe time, so it may be set after
        // construction.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (pullEventListener != null) {
                    pullEventListener.onRefresh();
                }
            }
        });
        // Attached here so checkLoadMore runs on every scroll callback; the same instance is also
        // exposed through getScrollListener.
        mRecyclerView.addOnScrollListener(scrollListener);
    }

    private void initLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.pullable_recyclerview, this);
        mRecyclerView = (RecyclerView) findViewById(R.id.menu_items);
        // The field is still null during construction, so a vertical LinearLayoutManager is
        // installed through setLayoutManager, which keeps the field and the RecyclerView in step.
        if (mLayoutManager == null) {
            setLayoutManager(new LinearLayoutManager(getContext()));
        }
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.blue, R.color.green, R.color.primary, R.color.primary_darker);

        mProgressBarLoadMore = (ProgressBar) findViewById(R.id.load_more_progressBar);
        mProgressBarLoadMoreReverse = (ProgressBar) findViewById(R.id.load_more_progressBar_reverse);
        // Only the forward bar is hidden here; the reverse bar keeps whatever visibility the
        // layout gives it.
        mProgressBarLoadMore.setVisibility(GONE);
    }

    public void checkLoadMore() {
        // Speed 0 selects the smallest threshold, the same as a slow scroll.
        checkLoadMore(0);
    }

    /**
     * The trigger threshold is a quarter of the attached child count times 2, 3 or 4, chosen by
     * scrollSpeed. For example, 6 children at speed 5 give ceil(1.5 * 4) = 6, so with first
     * visible 30 a forward list of 42 items or fewer starts a load.
     */
    public void checkLoadMore(final int scrollSpeed) {
        if (!mLoadingMoreEnable)
            return;
        int pastVisiblesItems;
        int visibleItemCount;
        int totalItemCount;
        int loadmoreSensitive;

        pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();
        int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
        // Counts attached child views rather than adapter items, so when nothing is laid out yet
        // this is 0 and the distance test below passes.
        visibleItemCount = mRecyclerView.getChildCount();
        totalItemCount = mLayoutManager.getItemCount();
        double loadMoreMap = ((double) visibleItemCount) / 4;
        if (scrollSpeed <= 1) {
            loadmoreSensitive = (int) Math.ceil(loadMoreMap * 2);
        } else if (scrollSpeed <= 3) {
            loadmoreSensitive = (int) Math.ceil(loadMoreMap * 3);
        } else {
            loadmoreSensitive = (int) Math.ceil(loadMoreMap * 4);
        }
        if (!mLayoutManager.getReverseLayout()) {
            if (visibleItemCount <= 0 || (pastVisiblesItems + visibleItemCount + loadmoreSensitive >= totalItemCount)) {
                if (!isRefreshing && !mIsLoadingMore) {
                    if (!mIsLoadingMore) {
                        //End of the list has been reached
                        if (totalItemCount == 0) {
                            // An empty adapter never starts a load, so no flag is set and no bar
                            // is shown.
                            return;
                        }
                        mProgressBarLoadMore.setVisibility(VISIBLE);
                        mIsLoadingMore = true;
                        loadMore();
                    }
                }
            }
        } else {
            // Reverse layouts use the last visible position. With last 17 and threshold 4, this
            // triggers at 22 items or fewer.
            if (visibleItemCount <= 0 || (lastVisibleItem + 1 + loadmoreSensitive >= totalItemCount)) {
                if (!isRefreshing && !mIsLoadingMore) {
                    if (!mIsLoadingMore) {
                        //End of the list has been reached
                        if (totalItemCount == 0 || pastVisiblesItems <= 0 || lastVisibleItem <= 0) {
                            // In reverse mode, a first or last visible position of 0 or below,
                            // including NO_POSITION (-1), also cancels the load.
                            return;
                        }
                        if (!mLayoutManager.getReverseLayout())
                            mProgressBarLoadMore.setVisibility(VISIBLE);
                        else
                            mProgressBarLoadMoreReverse.setVisibility(VISIBLE);
                        mIsLoadingMore = true;
                        loadMore();
                    }
                }
            }
        }
    }

    public RecyclerView.OnScrollListener getScrollListener() {
        return scrollListener;
    }

    /**
     * Public so hosts can attach it elsewhere; its timing state belongs to this single instance.
     */
    public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        // Last estimate in items per second; kept between callbacks while the first visible item
        // stays the same.
        private int speed;
        private int previousFirstVisibleItem;
        // Starts at 0, so the first position change measures a huge interval and yields speed 0.
        private long previousEventTime;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            int firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();
            if (previousFirstVisibleItem != firstVisibleItem) {
                long currTime = System.currentTimeMillis();
                long timeToScrollOneElement = currTime - previousEventTime;
                // Turns the milliseconds since the last position change into a per-second rate,
                // clamped to at least 1 ms: 250 ms gives 4 (the fastest bucket), 500 ms gives 2,
                // and 1 ms gives 1000.
                speed = (int) ((1000 / Math.max(1, timeToScrollOneElement)));

                previousFirstVisibleItem = firstVisibleItem;
                previousEventTime = currTime;
            }
            // Runs on every scroll callback, even without a position change, using the last
            // computed speed.
            checkLoadMore(speed);
        }
    };

    public void scrollToPosition(int n) {
        this.mRecyclerView.scrollToPosition(n);
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        mRecyclerView.setAdapter(adapter);
    }

    public void setOnPullEventListener(OnPullEventListener pullEventListener) {
        this.pullEventListener = pullEventListener;
    }

    public void setCanPullRefresh(boolean canPullRefresh) {
        swipeRefreshLayout.setEnabled(canPullRefresh);
    }

    public void setLoadingMoreEnable(boolean loadingMoreEnable) {
        mLoadingMoreEnable = loadingMoreEnable;
    }

    public void setLoadingMore(boolean isLoadingMore) {
        mIsLoadingMore = isLoadingMore;
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        // checkLoadMore and the scroll listener read this field, so a layout manager must be set
        // here and not directly on the RecyclerView.
        mLayoutManager = layoutManager;
        mRecyclerView.setLayoutManager(mLayoutManager);
    }

    public LinearLayoutManager getLayoutManager() {
        return mLayoutManager;
    }

    public boolean isRefreshing() {
        return isRefreshing;
    }

    public void setRefreshing(boolean refreshing) {
        // The field changes at once, so checkLoadMore sees it immediately. The spinner update is
        // posted to the UI queue and reads the field when it runs, so after rapid calls the latest
        // value wins.
        isRefreshing = refreshing;
        post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(isRefreshing);
            }
        });
        // Starting a refresh hides both load-more bars; stopping one leaves them as they are.
        if (refreshing) {
            mProgressBarLoadMore.setVisibility(GONE);
            mProgressBarLoadMoreReverse.setVisibility(GONE);
        }
    }

    /**
     * Called by checkLoadMore after it sets the loading flag; without a listener no bar is shown
     * and no callback is made.
     */
    public void loadMore() {
        if (pullEventListener != null) {
            if (!mLayoutManager.getReverseLayout())
                mProgressBarLoadMore.setVisibility(VISIBLE);
            else
                mProgressBarLoadMoreReverse.setVisibility(VISIBLE);
            pullEventListener.onLoadMore();
        }
    }

    /**
     * Hiding clears both bars regardless of direction; showing picks the one for the current
     * layout direction.
     */
    public void showProgressAnim(final boolean show) {
        if (show) {
            if (!mLayoutManager.getReverseLayout())
                mProgressBarLoadMore.setVisibility(VISIBLE);
            else
                mProgressBarLoadMoreReverse.setVisibility(VISIBLE);
        } else {
            mProgressBarLoadMore.setVisibility(GONE);
            mProgressBarLoadMoreReverse.setVisibility(GONE);
        }
    }

    public RecyclerView.Adapter getAdapter() {
        return mRecyclerView.getAdapter();
    }

    /**
     * Returns attached child views, which can be fewer than the adapter's items.
     */
    public int getCount() {
        return mRecyclerView.getChildCount();
    }

    public void disablePullToReFresh() {
        swipeRefreshLayout.setEnabled(false);
    }

    public void showDividerDecoration() {
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), 1, R.drawable.divider_list_dark);
        dividerItemDecoration.setSize(getResources().getDimensionPixelSize(R.dimen.divider_height));
        // Each call adds another decoration, so repeated calls stack dividers.
        mRecyclerView.addItemDecoration(dividerItemDecoration);
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    /**
     * onLoadMore comes from scrolling near the end, and onRefresh from the swipe gesture.
     */
    public interface OnPullEventListener {
        public void onLoadMore();

        public void onRefresh();
    }
}
