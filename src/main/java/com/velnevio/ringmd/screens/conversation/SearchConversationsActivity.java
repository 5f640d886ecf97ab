/*
 * Searches messages for a query typed into the action-bar search view and shows the results as
 * pages in a pull-to-refresh list. A submitted query or a pull to refresh resets to page 1 and
 * sends the first-page request, whose callback replaces the adapter's contents. Reaching the end
 * of the list calls onLoadMore, which moves to the next page and appends what comes back. Both
 * paths share query, currentPage and pageSize, and a load-more that fails or comes back empty
 * steps currentPage back. searchView is assigned only in onCreateOptionsMenu, and the first-page
 * callback uses it.
 */
package com.velnevio.ringmd.screens.conversation;

import android.app.SearchManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import app.api.MessageApi;
import app.api.RequestCallback;
import app.api.RequestFacade;
import app.util.ViewUtils;

import com.velnevio.ringmd.customview.PullEventRecyclerView;
import com.velnevio.ringmd.datamodel.model.Message;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.conversation.adapter.ConversationAdapter;

import java.util.List;

public class SearchConversationsActivity extends BaseActivity implements PullEventRecyclerView.OnPullEventListener {
    private PullEventRecyclerView resultsList;
    private TextView emptyView;

    private ConversationAdapter messageAdapter;

    private SearchView searchView;

    /**
     * Last submitted query, null until the first submit; refresh and load-more send it again, and
     * the search view is refilled with it when the menu is rebuilt.
     */
    private String query;

    /**
     * Current message list page number
     */
    private int currentPage = 1;

    /**
     * Current message list page size
     *
     */
    private int pageSize = RequestFacade.getPoolLimit();

    /**
     * Request callbacks
     */
    private final RequestCallback<List<Message>> firstPageCallback = new RequestCallback<List<Message>>() {
        @Override
        public void onSuccess(List<Message> messages, boolean isRequestFinish) {
            updateAdapter(messages);

            // The adapter gets the result in every case, but list state, focus and the empty view
            // change only for a result with isRequestFinish true.
            if (isRequestFinish) {
                resultsList.setRefreshing(false);
                resultsList.setLoadingMore(false);
                resultsList.showProgressAnim(false);

                // A page shorter than pageSize means there is nothing more to fetch; e.g. with
                // pageSize 20, 7 messages turn load-more off, while 20 messages leave the decision
                // to checkLoadMore.
                if (messages.size() < pageSize) {
                    resultsList.setLoadingMoreEnable(false);
                } else {
                    resultsList.checkLoadMore();
                }

                searchView.clearFocus();

                // The empty view shows only for an empty result, and focus then goes to whichever
                // view is visible.
                emptyView.setVisibility(!messages.isEmpty() ? View.GONE : View.VISIBLE);

                if (emptyView.isShown()) {
                    emptyView.requestFocus();
                } else {
                    resultsList.requestFocus();
                }
            }
        }

        @Override
        public void onFailure(String message) {
            // Nothing in the UI changes if the failure arrives while the activity is finishing.
            if (!isFinishing()) {
                showErrorDialog(null, message, false);
                searchView.clearFocus();

                resultsList.setRefreshing(false);
                resultsList.setLoadingMore(false);
                resultsList.showProgressAnim(false);
                resultsList.requestFocus();
            }
        }
    };

    private final RequestCallback<List<Message>> loadMoreCallback = new RequestCallback<List<Message>>() {
        @Override
        public void onSuccess(List<Message> messages, boolean isRequestFinish) {
            // A load-more result is dropped while the activity is finishing or while the request
            // has not finished.
            if (!isFinishing() && isRequestFinish) {
                if (!messages.isEmpty()) {
                    messageAdapter.addMessages(messages);
                } else {
                    // An empty page undoes the increment made in onLoadMore; e.g. if page 3 comes
                    // back empty, currentPage returns to 2, so the next load-more asks for page 3
                    // again.
                    currentPage--;
                }

                resultsList.setLoadingMore(false);
                resultsList.showProgressAnim(false);

                if (messages.size() < pageSize) {
                    resultsList.setLoadingMoreEnable(false);
                } else {
                    resultsList.checkLoadMore();
                }
            }
        }

        @Override
        public void onFailure(String errorDescription) {
            // A failure rolls the page back and turns load-more off until searchMessages turns it
            // on again.
            currentPage--;
            showErrorDialog(null, errorDescription, false);

            resultsList.setLoadingMore(false);
            resultsList.setLoadingMoreEnable(false);
            resultsList.showProgressAnim(false);
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_consultation_activity);

        setTitle(getString(R.string.prompt_header_topbar_inbox));

        resultsList = (PullEventRecyclerView) findViewById(R.id.results_list);
        resultsList.setOnPullEventListener(this);

        emptyView = (TextView) findViewById(R.id.empty);

        // Reads the pool limit again after the field initializer, so the page size is taken when
        // the activity is created.
        pageSize = RequestFacade.getPoolLimit();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.search_doctor, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Shows the search field expanded rather than as an icon.
        searchView.setIconified(false);

        TextView searchText = (TextView) searchView.findViewById(R.id.search_src_text);
        // The inner text view may not be found, so the color is set only when it exists.
        if (searchText != null) {
            searchText.setTextColor(Color.WHITE);
        }

        if (query != null) {
            searchView.setQuery(query, false);
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false means typing alone starts no search; only a submit does.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // The parameter hides the field, so the outer instance is named to store the
                // query.
                SearchConversationsActivity.this.query = query;
                currentPage = 1;
                searchMessages();
                ViewUtils.hideKeyboard(resultsList, SearchConversationsActivity.this);
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onLoadMore() {
        // The page is raised before the request is sent; loadMoreCallback lowers it again on
        // failure or on an empty page.
        currentPage++;
        MessageApi.loadMessages(false, query, currentPage, pageSize, loadMoreCallback);
    }

    @Override
    public void onRefresh() {
        currentPage = 1;
        searchMessages();
    }

    public void searchMessages() {
        MessageApi.loadMessages(false, query, currentPage, pageSize, firstPageCallback);
        resultsList.setRefreshing(true);
        // Turns load-more back on, since a short page or a failed load-more may have turned it
        // off.
        resultsList.setLoadingMoreEnable(true);
    }

    private void updateAdapter(final List<Message> messages) {
        // The adapter is built from the first result and only has its messages replaced after
        // that, so each new first page replaces the earlier results.
        if (messageAdapter == null) {
            messageAdapter = new ConversationAdapter(this, messages, user);
            resultsList.setAdapter(messageAdapter);
        } else {
            messageAdapter.setMessages(messages);
        }
    }
}
