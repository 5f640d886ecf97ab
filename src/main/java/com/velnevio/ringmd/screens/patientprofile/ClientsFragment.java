/*
 * Shows the current user's patients in a pull-to-refresh list, with a text shown when the list is
 * empty. onViewCreated shows a blocking loading indicator and requests the patients, and a
 * pull-to-refresh sends the same request. Both go through one shared callback, which drops results
 * once the fragment is no longer showing, then updates the adapter and empty text and stops every
 * list animation. currentUser picks between patient and client wording in both the loading and the
 * empty texts.
 */
package com.velnevio.ringmd.screens.patientprofile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.cache.AppCache;
import app.api.ProviderApi;
import app.api.RequestCallback;

import com.velnevio.ringmd.customview.PullEventRecyclerView;
import com.velnevio.ringmd.customview.RingTextView;
import com.velnevio.ringmd.datamodel.model.user.Patient;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.base.BaseFragment;
import com.velnevio.ringmd.screens.patientprofile.adapter.PatientListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * This Fragment loads the patient list
 */

public class ClientsFragment extends BaseFragment implements PullEventRecyclerView.OnPullEventListener {

    private PullEventRecyclerView clientsList;
    private RingTextView emptyText;
    /**
     * Starts empty so refreshViews can test isEmpty safely; the callback replaces the reference
     * with the returned list rather than copying into it.
     */
    private List<Patient> clients = new ArrayList<>();
    private PatientListAdapter adapter;

    /**
     * Read from AppCache in onViewCreated; only used to choose between the doctor (patients) and
     * other (clients) wording.
     */
    private User currentUser;

    /**
     * One instance serves both the initial load and every pull-to-refresh, so both paths end in
     * the same view updates.
     */
    private final RequestCallback<List<Patient>> callback = new RequestCallback<List<Patient>>() {
        @Override
        public void onSuccess(List<Patient> collection, boolean isRequestFinish) {
            // Views are nulled in onDestroy, so a response arriving later must stop here before
            // touching them.
            if (!stillShowing()) {
                return;
            }
            hideLoading();
            // An empty response keeps the previous list, so a refresh returning nothing leaves old
            // entries visible; on the first load the initial empty list stays and the empty text
            // shows.
            if (!collection.isEmpty()) {
                clients = collection;
            }
            refreshViews();
            clientsList.setRefreshing(false);
            clientsList.showProgressAnim(false);
            // The whole list comes from one request, so load-more is switched off after each
            // response.
            clientsList.setLoadingMoreEnable(false);
        }

        @Override
        public void onFailure(String error) {
            if (!stillShowing()) {
                return;
            }
            hideLoading();
            showErrorDialog(null, error, false);
            clientsList.setRefreshing(false);
            clientsList.showProgressAnim(false);
            clientsList.setLoadingMoreEnable(false);
        }
    };

    private void refreshViews() {
        // The adapter is built on the first result and reused afterwards, being handed the new
        // list and told to redraw.
        if (adapter == null) {
            adapter = new PatientListAdapter((BaseActivity) getActivity(), clients);
            clientsList.setAdapter(adapter);
        } else {
            adapter.setPatients(clients);
            adapter.notifyDataSetChanged();
        }
        if (Provider.isDoctor(currentUser)) {
            emptyText.setText(R.string.prompt_no_patients);
        } else {
            emptyText.setText(R.string.prompt_no_clients);
        }
        // Shown only when the list is empty, after its text is switched from the loading wording
        // to the no-results wording.
        emptyText.setVisibility(clients.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.clients_fragment, container, false);
        clientsList = (PullEventRecyclerView) root.findViewById(R.id.clients_list);
        emptyText = (RingTextView) root.findViewById(R.id.empty);
        clientsList.setOnPullEventListener(this);

        clientsList.showDividerDecoration();

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling views here is why both callback methods check stillShowing before using them.
        clientsList = null;
        emptyText = null;
        adapter = null;
    }

    @Override
    public void onRefresh() {
        ProviderApi.loadPatients(callback);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        showNonCancelableLoading();

        ProviderApi.loadPatients(callback);

        // currentUser is set after the request is sent, and refreshViews reads it when the result
        // is handled.
        currentUser = AppCache.getInstance(getContext()).getCurrentUser();

        if (Provider.isDoctor(currentUser)) {
            emptyText.setText(R.string.loading_patients);
        } else {
            emptyText.setText(R.string.loading_clients);
        }
    }

    @Override
    public void onLoadMore() {

    }
}
