/*
 * Wraps a ListView in a SwipeRefreshLayout inflated from a layout, adds a progress-bar footer, and
 * forwards pull-to-refresh and load-more events to one listener. Each scroll callback estimates
 * scrolling speed in items per second and asks checkLoadMore whether the end of the list is close
 * enough to request the next page. The isRefreshing and mIsLoadingMore flags stop checkLoadMore
 * from firing while a refresh or page load is pending. The owner must call setLoadingMore(false)
 * once a page has arrived. An optional touch listener can veto touch interception.
 */
package com.velnevio.ringmd.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velnevio.ringmd.evideodoc.R;

public class PullEventListView extends RelativeLayout {

    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;
    private PullEventRecyclerView.OnPullEventListener pullEventListener;
    private boolean isRefreshing;
    /**
     * Set to true only inside checkLoadMore and cleared only through setLoadingMore, so until the
     * caller resets it no further automatic page request is made.
     */
    private boolean mIsLoadingMore = false;
    /**
     * When false, checkLoadMore returns at once; the setter also shows or hides the footer
     * spinner.
     */
    private boolean mLoadingMoreEnable = true;
    private ProgressBar mProgressBarLoadMore;
    private OnTouchListener interceptTouchListener;

    public PullEventListView(Context context) {
        this(context, null);
    }

    public PullEventListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullEventListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // In the layout editor preview nothing is inflated, so the list, the refresh layout and
        // their listeners stay null.
        if (!this.isInEditMode()) {
            initLayout();
            initEvent();
        }
    }

    private void initEvent() {
        // swipe

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                if (pullEventListener != null) {
                    pullEventListener.onRefresh();
                }
            }
        });

        // scroll
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            // These fields persist between callbacks; speedTmp keeps its last value while the
            // first visible item does not change.
            private int previousFirstVisibleItem = 0;
            private long previousEventTime = 0;
            private int speedTmp = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Speed is recomputed only when the top row changes: 250 ms since the previous
                // change gives 1000 / 250 = 4 items per second. Math.max avoids dividing by zero
                // when two changes land in the same millisecond. The first change is timed from 0,
                // so it yields a speed of 0.
                if (previousFirstVisibleItem != firstVisibleItem) {
                    long currTime = System.currentTimeMillis();
                    long timeToScrollOneElement = currTime - previousEventTime;
                    // items per second
                    speedTmp = (int) (1000L / Math.max(1L, timeToScrollOneElement));

                    previousFirstVisibleItem = firstVisibleItem;
                    previousEventTime = currTime;
                }

                // Runs on every scroll callback, not only when speed changes.
                checkLoadMore(speedTmp);
            }
        });
    }

    private void initLayout() {

        LayoutInflater factory = LayoutInflater.from(this.getContext());
        factory.inflate(R.layout.pullable_listview, this);

        listView = (ListView) findViewById(R.id.menu_items);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

        swipeRefreshLayout.setColorSchemeResources(R.color.blue, R.color.green, R.color.primary,
                R.color.primary_darker);

        // Passing listView with false borrows its layout params without attaching the footer,
        // which is then added explicitly.
        RelativeLayout layout = (RelativeLayout) factory.inflate(R.layout.load_more_footer_layout, listView, false);
        mProgressBarLoadMore = (ProgressBar) layout.findViewById(R.id.load_more_progressBar);
        listView.setFooterDividersEnabled(false);
        listView.addFooterView(layout);

    }

    public void addFooterView(View view) {
        listView.addFooterView(view);
    }

    public void addHeaderView(View view) {
        listView.addHeaderView(view);
    }

    /**
     * Speed 0 selects the smallest look-ahead.
     */
    public void checkLoadMore() {
        checkLoadMore(0);
    }

    public void checkLoadMore(int speedTmp) {
        if (!mLoadingMoreEnable)
            return;

        int firstVisibleItem = listView.getFirstVisiblePosition();
        int numberVisibleElement = listView.getLastVisiblePosition() - firstVisibleItem + 1;
        int totalItemCount = listView.getCount();

        // the faster the scroll, the earlier the next page is requested
        int numberToLoad = 0;
        // With 8 visible rows, speed up to 1 gives ceil(8/4*2) = 4 rows of look-ahead, speed 2 or
        // 3 gives 6, and anything faster gives 8.
        if (speedTmp <= 1) {
            numberToLoad = (int) (Math.ceil((double) numberVisibleElement / 4 * 2));
        } else if (speedTmp <= 3) {
            numberToLoad = (int) (Math.ceil((double) numberVisibleElement / 4 * 3));
        } else {
            numberToLoad = (int) (Math.ceil((double) numberVisibleElement / 4 * 4));
        }

        // If no rows are visible the distance test is skipped and only the flags below decide.
        if (numberVisibleElement > 0) {
            // With the top row at 10, 8 visible and a look-ahead of 4, 22 < 30 total rows means
            // the end is still far away, so nothing loads.
            if (((firstVisibleItem + numberVisibleElement + numberToLoad) < totalItemCount)) {
                return;
            }
        }

        // No request while a refresh runs, a page is pending, or the list is empty.
        if (!this.isRefreshing && !mIsLoadingMore && totalItemCount != 0) {
            mProgressBarLoadMore.setVisibility(View.VISIBLE);
            mIsLoadingMore = true;
            loadMore();
        }

    }

    public ListAdapter getAdapter() {
        return this.listView.getAdapter();
    }

    public int getCount() {
        return this.listView.getCount();
    }

    /**
     * Does not set mIsLoadingMore itself, so a direct call bypasses the guards in checkLoadMore.
     */
    public void loadMore() {
        if (this.pullEventListener != null) {
            mProgressBarLoadMore.setVisibility(View.VISIBLE);
            this.pullEventListener.onLoadMore();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (interceptTouchListener == null)
            return super.onInterceptTouchEvent(ev);
        else
            return !interceptTouchListener.onTouch(this, ev) && super.onInterceptTouchEvent(ev);
    }

    public void setAdapter(ListAdapter adapter) {
        this.listView.setAdapter(adapter);
    }

    public void setDividerHeight(int height) {
        this.listView.setDividerHeight(height);
    }

    public void setInterceptTouchListener(OnTouchListener interceptTouchListener) {
        this.interceptTouchListener = interceptTouchListener;
    }

    public void setLoadingMore(boolean isLoadingMore) {
        this.mIsLoadingMore = isLoadingMore;
    }

    public void setLoadingMoreEnable(boolean enable) {
        mLoadingMoreEnable = enable;
        if (enable) {
            // Showing the spinner here does not start a load; it becomes visible even when none is
            // pending.
            mProgressBarLoadMore.setVisibility(View.VISIBLE);
        } else {
            mProgressBarLoadMore.setVisibility(View.GONE);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.listView.setOnItemClickListener(listener);
    }

    public void setOnPullEventListener(PullEventRecyclerView.OnPullEventListener pullEventListener) {
        this.pullEventListener = pullEventListener;
    }

    public void setRefreshing(boolean isRefreshing) {
        this.isRefreshing = isRefreshing;

        // Posted to run later and reads the field at run time, so if this is called twice before
        // the post runs, the last value wins.
        post(new Runnable() {
            @Override
            public void run() {
                PullEventListView.this.swipeRefreshLayout.setRefreshing(PullEventListView.this.isRefreshing);
            }
        });

        // Hides the load-more spinner so it does not show alongside the refresh indicator.
        if (isRefreshing == true) {
            mProgressBarLoadMore.setVisibility(View.GONE);
        }
    }

    public void smoothScrollToPosition(int position) {

        this.listView.smoothScrollToPosition(position);
    }
}
