/*
 * Shows a paged, pull-to-refresh list of providers and lets the user favorite, message, book or
 * call them; subclasses supply the layout, list type and sort order. reload() resets to page 1 and
 * fetchProviders() sends the current filters, page and pageSize; the result goes to
 * firstPageCallback for page 1 and to nextPageCallback for later pages. updateAdapter() creates or
 * refreshes the adapter and toggles the empty view. Adapter clicks store selectedProvider, which
 * the favorite, chat and package flows read and then clear; when a flow first needs sign-up,
 * onActivityResult resumes it. A local broadcast receiver, registered per view, reloads or trims
 * the list when relationships or user info change.
 */
package com.velnevio.ringmd.screens.doctorslist;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ProviderApi;
import app.api.RequestCallback;
import app.api.RequestFacade;
import app.util.AnalyticsTracker;
import app.util.IntentUtils;

import com.velnevio.ringmd.application.RingApplication;
import com.velnevio.ringmd.application.SessionManager;
import com.velnevio.ringmd.customview.PullEventRecyclerView;
import com.velnevio.ringmd.datamodel.model.InstantRequest;
import com.velnevio.ringmd.datamodel.model.user.Patient;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseFragment;
import com.velnevio.ringmd.screens.conversation.ConversationDetailActivity;
import com.velnevio.ringmd.screens.doctorprofile.FavoriteConfirmDialog;
import com.velnevio.ringmd.screens.doctorprofile.ProviderProfileActivity;
import com.velnevio.ringmd.screens.doctorslist.adapter.ProviderListAdapter;
import com.velnevio.ringmd.screens.instantcall.CreateDocToDocCallActivity;
import com.velnevio.ringmd.screens.instantcall.InstantCallCallerActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseProvidersListFragment extends BaseFragment {

    protected List<Provider> providers;
    /**
     * One-based page number of the most recently requested page; loadMore increments it and failed
     * or empty next-page results step it back.
     */
    int page = 1;
    /**
     * Rows requested per page; a response shorter than this ends paging. It is read again in
     * onCreateView.
     */
    int pageSize = RequestFacade.getPoolLimit();
    private boolean canLoadMore;
    /**
     * Default -1 is also the country value fetchProviders sends when the site does not filter
     * providers by country.
     */
    protected int countryId = -1;
    protected int languageId = -1;
    protected int specialityId = -1;
    protected int extraId = -1;
    String sortBy;
    String filter;
    String searchBy;
    String listType;
    private User currentUser;
    private LocalBroadcastManager localBroadcastManager;

    // initialize with true if you don't want to send any request
    boolean skipInitialLoad = false;
    private ProviderListAdapter adapter;
    private PullEventRecyclerView pullRecyclerView;
    protected TextView emptyView;
    /**
     * Provider picked in the adapter, kept across the sign-up round trip and cleared once its flow
     * finishes or is cancelled.
     */
    private Provider selectedProvider;
    private Provider messageProvider;
    private Provider instantCallProvider;
    /**
     * Rows from the last unfinished response of the page being loaded; null once that page has
     * finished or failed.
     */
    private List<Provider> pendingProviders;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Re-read the user before dispatching, so that after a sign-up the role checks in
        // showFavoriteDialog and openChat see the new role and do not send the user to sign-up
        // again.
        currentUser = SessionManager.getInstance(getActivity()).getCurrentUser();
        if (adapter != null) {
            adapter.updateProviderMode(currentUser);
        }
        switch (requestCode) {
            // Result of the sign-up started by showFavoriteDialog: on success the favorite flow is
            // retried with the same selectedProvider.
            case 81:
                if (resultCode == Activity.RESULT_OK) {
                    showFavoriteDialog();
                } else {
                    selectedProvider = null;
                }
                break;
            // Result of the sign-up started by openChat: on success the chat is opened for
            // selectedProvider.
            case 83:
                if (resultCode == Activity.RESULT_OK) {
                    openChat();
                } else {
                    selectedProvider = null;
                }
                break;
            // On success opens the conversation with messageProvider; it is cleared whatever the
            // result.
            case 78:
                if (resultCode == Activity.RESULT_OK) {
                    Intent intent = new Intent(getContext(), ConversationDetailActivity.class);
                    intent.putExtra("X_USER", messageProvider);
                    startActivity(intent);
                }
                messageProvider = null;
                break;
            // Result of the sign-up started from a package click; the click is not resumed, only
            // forgotten.
            case 82:
                selectedProvider = null;
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentUser = SessionManager.getInstance(getActivity()).getCurrentUser();
        // Starts empty, so with skipInitialLoad set the list shows the empty state until providers
        // is filled.
        providers = new ArrayList<>();
        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutId = getLayoutId();
        View v = inflater.inflate(layoutId, container, false);
        v.setBackgroundColor(Color.WHITE);
        pullRecyclerView = v.findViewById(R.id.pull_event_list);
        pullRecyclerView.getRecyclerView().addItemDecoration(bottomSpaceDecoration);
        pullRecyclerView.showDividerDecoration();
        pageSize = RequestFacade.getPoolLimit();

        // Either wire pull-to-refresh and load page 1 now, or turn off all loading and just show
        // what providers already holds.
        if (!skipInitialLoad) {
            pullRecyclerView.setOnPullEventListener(new PullEventRecyclerView.OnPullEventListener() {
                @Override
                public void onRefresh() {
                    reload();
                }

                @Override
                public void onLoadMore() {
                    loadMore();
                }
            });
            reload();
        } else {
            canLoadMore = false;
            pullRecyclerView.setLoadingMoreEnable(false);
            pullRecyclerView.setRefreshing(false);
            pullRecyclerView.setCanPullRefresh(false);
            updateAdapter();
        }

        // Registered here and unregistered in onDestroyView, so broadcasts are only handled while
        // a view exists.
        IntentFilter filter = new IntentFilter("com.velnevio.ringmd.ACTION_PROVIDER_RELATIONSHIP_UPDATED");
        filter.addAction("com.velnevio.ringmd.ACTION_SIGNED_IN");
        filter.addAction("com.velnevio.ringmd.ACTION_USER_INFO_UPDATED");
        localBroadcastManager.registerReceiver(relationshipReceiver, filter);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Views and adapter are dropped with the view; request callbacks check stillShowing()
        // before touching them.
        pullRecyclerView = null;
        emptyView = null;
        adapter = null;
        localBroadcastManager.unregisterReceiver(relationshipReceiver);
    }

    protected boolean showsInstantCallBanner() {
        return false;
    }

    protected abstract int getLayoutId();

    public int getLanguageId() {
        return languageId;
    }

    public String getSortBy() {
        return sortBy;
    }

    public int getSpecialityId() {
        return specialityId;
    }

    public int getExtraId() {
        return extraId;
    }

    /**
     * Restarts paging at page 1 with loading more allowed, clears the rows in place, and requests
     * page 1. Nothing is fetched while there is no view, so filters set before onCreateView are
     * loaded by that first reload.
     */
    public void reload() {
        showList();
        page = 1;
        canLoadMore = true;
        if (pullRecyclerView != null) {
            pullRecyclerView.setRefreshing(true);
            pullRecyclerView.setLoadingMoreEnable(true);
            if (providers != null) {
                providers.clear();
                if (adapter != null) {
                    adapter.setProviders(providers);
                }
            }
            fetchProviders(firstPageCallback);
        }
    }

    public int getCountryId() {
        return countryId;
    }

    private void showFavoriteDialog() {
        // A public (guest) user is sent to sign-up with code 81, and onActivityResult calls this
        // again on success.
        if ("public".equals(currentUser.getRole())) {
            IntentUtils.startSignUp(this, 81);
        } else {
            FavoriteConfirmDialog dialog = FavoriteConfirmDialog.newInstance(selectedProvider);
            dialog.setListener(new FavoriteConfirmDialog.FavoriteConfirmListener() {
                @Override
                public void onCancelled() {
                    selectedProvider = null;
                }

                @Override
                public void onFavoriteToggled(boolean bookmarked) {
                    // The dialog reports the wanted state: true adds a favorite, false removes it.
                    if (bookmarked) {
                        addToFavorites(selectedProvider);
                    } else {
                        removeFromFavorites(selectedProvider);
                    }
                    selectedProvider = null;
                }
            });
            dialog.showAllowingStateLoss(getChildFragmentManager(), null);
        }
    }

    /**
     * Blocks the UI while the request runs; on success favoriteId 0 marks the provider as not
     * favorited and the rows are redrawn.
     */
    private void removeFromFavorites(final Provider provider) {
        showNonCancelableLoading();
        ProviderApi.removeProvider(provider.getId(), provider.getFavoriteId(), new RequestCallback<String>() {
            @Override
            public void onSuccess(String response, boolean isRequestFinish) {
                hideLoading();
                provider.setFavoriteId(0L);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(String message) {
                hideLoading();
                // The error dialog needs a Context, so it is skipped once the fragment is
                // detached.
                if (isAdded()) {
                    showErrorDialog(getString(R.string.prompt_error), message, false);
                }
            }
        });
    }

    /**
     * On success the server's favorite id is stored on the provider, marking it favorited in the
     * rows.
     */
    private void addToFavorites(final Provider provider) {
        showNonCancelableLoading();
        ProviderApi.addFavorite(provider.getId(), new RequestCallback<Long>() {
            @Override
            public void onSuccess(Long response, boolean isRequestFinish) {
                hideLoading();
                provider.setFavoriteId(response);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(String message) {
                hideLoading();
                if (isAdded()) {
                    showErrorDialog(getString(R.string.prompt_error), message, false);
                }
            }
        });
    }

    private void loadMore() {
        // Ignored once a short page or a failure has cleared canLoadMore; reload sets it again.
        if (canLoadMore) {
            page++;
            fetchProviders(nextPageCallback);
        }
    }

    private void openChat() {
        // Guests sign up first with code 83; otherwise the conversation opens at once and the
        // selection is cleared.
        if ("public".equals(currentUser.getRole())) {
            IntentUtils.startSignUp(this, 83);
        } else {
            IntentUtils.openConversation(getActivity(), selectedProvider);
            selectedProvider = null;
        }
    }

    private void showEmptyState() {
        if (emptyView != null) {

            // Favorite lists pick their empty text by whether the current user is a provider;
            // other lists use a generic message.
            if ("favorite".equals(listType)) {
                if (Provider.isProvider(currentUser)) {
                    emptyView.setText(R.string.no_network_intro);
                } else {
                    emptyView.setText(R.string.no_favorites_intro);
                }
            } else {
                emptyView.setText(R.string.providers_empty);
            }

            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void showList() {
        pullRecyclerView.setVisibility(View.VISIBLE);
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }

    private final BroadcastReceiver relationshipReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                // For the favorite list only: a positive favorite id means a provider was added,
                // which needs a full reload, while zero or none means a removal, handled by
                // dropping that row locally.
                case "com.velnevio.ringmd.ACTION_PROVIDER_RELATIONSHIP_UPDATED":
                    if ("favorite".equals(listType)) {
                        long providerId = intent.getLongExtra("X_USER_ID", 0);
                        long favoriteId = intent.getLongExtra("X_CONTENT", 0);
                        if (favoriteId > 0) {
                            reload();
                        } else if (adapter != null) {
                            adapter.removeProvider(providerId);
                            if (providers.isEmpty()) {
                                showEmptyState();
                            } else {
                                showList();
                            }
                        }
                    }
                    break;
                case "com.velnevio.ringmd.ACTION_SIGNED_IN":
                    // Only the cached user is refreshed; the list itself is not reloaded on
                    // sign-in.
                    currentUser = SessionManager.getInstance(context).getCurrentUser();
                    break;

                case "com.velnevio.ringmd.ACTION_USER_INFO_UPDATED":
                    reload();
                    break;
            }
        }
    };

    private final ProviderListAdapter.ProviderActionListener adapterListener = new ProviderListAdapter.ProviderActionListener() {

        @Override
        public void onFavoriteClicked(Provider provider) {
            selectedProvider = provider;
            showFavoriteDialog();
        }

        @Override
        public void onItemClicked(Provider provider) {
            openProviderProfile(provider, false);
        }

        // Package clicks branch on the user's role in handleProviderClick.
        @Override
        public void onPackageClicked(Provider provider) {
            selectedProvider = provider;
            handleProviderClick(provider);
        }

        @Override
        public void onMessageClicked(Provider provider) {
            selectedProvider = provider;
            openChat();
        }
    };

    /**
     * Removes from providers, matched by id, one row per entry of newProviders; the first matching
     * row is removed and the inner scan stops there. Empty or null lists on either side leave
     * providers unchanged.
     */
    private void removeFromCurrentPage(List<Provider> newProviders) {
        if (newProviders == null || newProviders.isEmpty()) {
            return;
        }

        if (providers == null || providers.isEmpty()) {
            return;
        }

        for (int i = 0; i < newProviders.size(); i++) {
            Provider newProvider = newProviders.get(i);
            for (int j = 0; j < providers.size(); j++) {
                Provider currentProvider = providers.get(j);
                if (currentProvider.getId() == newProvider.getId()) {
                    providers.remove(currentProvider);
                    break;
                }
            }
        }
    }

    /**
     * Stores the filters and reloads only when the view exists; otherwise onCreateView loads with
     * them.
     */
    public void setFilters(int country, int language, int specialty, int extra, String sortBy) {
        countryId = country;
        languageId = language;
        specialityId = specialty;
        extraId = extra;
        this.sortBy = sortBy;
        if (pullRecyclerView != null) {
            reload();
        }
    }

    void fetchProviders(RequestCallback<List<Provider>> callback) {
        // Specialty and extra ids go to the API as one two-element array; country is replaced by
        // -1 when the site flag disables country filtering.
        ProviderApi.searchProviders(
                page,
                pageSize,
                listType,
                filter,
                sortBy,
                RingApplication.getApiInformation().site.is_filter_providers_by_country() ? countryId : -1,
                languageId, new int[] {specialityId, extraId},
                searchBy,
                callback
        );
    }

    /**
     * Replaces the whole list with the first page. A response with isRequestFinish false only
     * updates the rows and leaves the refresh running; a finished one ends loading.
     */
    private final RequestCallback<List<Provider>> firstPageCallback = new RequestCallback<List<Provider>>() {
        @Override
        public void onSuccess(List<Provider> response, boolean isRequestFinish) {
            if (!stillShowing()) {
                return;
            }
            // The response replaces the list rather than being appended, so a later response for
            // page 1 overwrites an earlier one without duplicates.
            providers = response;
            updateAdapter();
            if (!isRequestFinish) {
                return;
            }
            pendingProviders = null;
            pullRecyclerView.setRefreshing(false);
            pullRecyclerView.setLoadingMore(false);
            // Example: with pageSize 20, a first page of 12 rows means no further pages, so
            // loading more is switched off.
            if (response.size() < pageSize) {
                canLoadMore = false;
                pullRecyclerView.setLoadingMoreEnable(false);
            } else {
                pullRecyclerView.checkLoadMore();
            }
        }

        @Override
        public void onFailure(String message) {
            if (!stillShowing()) {
                return;
            }
            // On failure existing rows stay; the adapter is only refreshed to show the empty state
            // when nothing is loaded.
            if (providers == null || providers.isEmpty()) {
                updateAdapter();
            }
            pullRecyclerView.setRefreshing(false);
            pendingProviders = null;
        }
    };

    /**
     * A page can arrive twice: first with isRequestFinish false, then with isRequestFinish true.
     * The earlier rows are kept in pendingProviders so the second response can replace them, not
     * duplicate them.
     */
    private final RequestCallback<List<Provider>> nextPageCallback = new RequestCallback<List<Provider>>() {
        @Override
        public void onSuccess(List<Provider> response, boolean isRequestFinish) {
            if (!stillShowing()) {
                return;
            }
            // drop the entries added by an earlier partial result of this page
            removeFromCurrentPage(pendingProviders);

            // Example: for page 3, a partial response of 5 rows is added and kept as
            // pendingProviders; the finished response of 20 rows first removes those 5 by id, then
            // adds its 20.
            if (!response.isEmpty()) {
                providers.addAll(response);
                adapter.notifyDataSetChanged();
            } else if (isRequestFinish) {
                // An empty finished page is not counted, so page goes back to the last page that
                // had rows.
                page--;
            }
            if (isRequestFinish) {
                pendingProviders = null;
                pullRecyclerView.setRefreshing(false);
                pullRecyclerView.setLoadingMore(false);
                pullRecyclerView.showProgressAnim(false);
                if (response.size() < pageSize) {
                    canLoadMore = false;
                    pullRecyclerView.setLoadingMoreEnable(false);
                } else {
                    pullRecyclerView.setLoadingMoreEnable(true);
                    pullRecyclerView.checkLoadMore();
                }
            } else {
                // Rows from a response with isRequestFinish false are kept so the next response for
                // this page can remove them.
                pendingProviders = response;
            }
        }

        @Override
        public void onFailure(String message) {
            if (!stillShowing()) {
                return;
            }
            // Failure stops paging until the next reload and undoes the page increment from
            // loadMore.
            canLoadMore = false;
            page--;
            pullRecyclerView.setLoadingMore(false);
            pullRecyclerView.setLoadingMoreEnable(false);
            pullRecyclerView.showProgressAnim(false);
            pendingProviders = null;
        }
    };

    /**
     * The first call creates the adapter and attaches the click listener; later calls only swap
     * the data. A null list counts as not empty, so the list stays visible.
     */
    private void updateAdapter() {
        if (adapter == null) {
            adapter = new ProviderListAdapter(getActivity(), providers, showsInstantCallBanner());
            adapter.setListener(adapterListener);
            pullRecyclerView.setAdapter(adapter);
        } else {
            adapter.setProviders(providers);
        }

        if (providers != null && providers.isEmpty()) {
            showEmptyState();
        } else {
            showList();
        }
    }

    // leaves room below the last item once all pages are loaded
    private RecyclerView.ItemDecoration bottomSpaceDecoration = new RecyclerView.ItemDecoration() {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // The last row only gets extra bottom space when no more pages can load, so it is not
            // hidden behind the floating button area.
            if (!canLoadMore) {
                int position = parent.getChildAdapterPosition(view);
                int childCount = parent.getAdapter().getItemCount();
                if (position == childCount - 1) {
                    outRect.bottom = getResources().getDimensionPixelSize(R.dimen.padding_fab_space);
                }
            }
        }
    };

    /**
     * On success hides the loading view and opens the caller screen with the request and
     * instantCallProvider, reusing an existing caller activity by bringing it to the front.
     */
    private final RequestCallback<InstantRequest> instantCallCallback = new RequestCallback<InstantRequest>() {
        @Override
        public void onSuccess(InstantRequest response, boolean isRequestFinish) {
            if (!stillShowing()) {
                return;
            }
            hideLoading();
            Intent intent = new Intent(getActivity(), InstantCallCallerActivity.class);
            intent.putExtra("X_REQUEST", response);
            intent.putExtra("X_PROVIDER", instantCallProvider);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }

        @Override
        public void onFailure(String message) {
            if (!stillShowing()) {
                return;
            }
            hideLoading();
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    };

    private void handleProviderClick(Provider provider) {
        // Patients book doctors directly or see another provider's packages; doctors and
        // practitioners start a doctor-to-doctor call; guests sign up with code 82; other roles
        // just clear the selection.
        switch (currentUser.getRole()) {
            case "patient":
                if (Provider.isDoctor(provider)) {
                    AnalyticsTracker.logButtonClick("Book a consultation", getScreenName());
                    showNonCancelableLoading();
                    Intent intent = InstantCallCallerActivity.newIntent(getActivity(), provider.getId());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    AnalyticsTracker.logButtonClick("View packages", getScreenName());
                    openProviderProfile(provider, true);
                }
                selectedProvider = null;
                break;
            case "doctor":
            case "practitioner":
                startDocToDocCall(provider);
                break;
            case "public":
                IntentUtils.startSignUp(this, 82);
                break;
            default:
                selectedProvider = null;
        }
    }

    private void startDocToDocCall(Provider provider) {
        // Guests do nothing here; patients open the caller screen, all other roles open the
        // doctor-to-doctor call screen for the given provider.
        if (!"public".equals(currentUser.getRole())) {
            if (Patient.isPatient(currentUser)) {
                showNonCancelableLoading();
                Intent intent = InstantCallCallerActivity.newIntent(getActivity(), messageProvider.getId());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                startActivity(CreateDocToDocCallActivity.Companion.createIntent(getActivity(), provider));
            }
        }
    }

    private void openProviderProfile(Provider provider, boolean showPackages) {
        Intent intent = new Intent(getActivity(), ProviderProfileActivity.class);
        // The provider is passed as a JSON string made with the shared Gson, with a flag saying
        // whether to show its packages.
        intent.putExtra("X_PROVIDER", RequestFacade.getGson().toJson(provider));
        intent.putExtra("X_SHOW_PACKAGES", showPackages);
        startActivity(intent);
    }
}
