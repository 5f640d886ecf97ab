/*
 * Loads two balance histories in sequence, first the current month's summary and then the full
 * history, and builds the adapter only when the second arrives. historiesCallback ends both paths:
 * it hides the loading view and then shows either the list or an error dialog.
 */
package com.velnevio.ringmd.screens.doctorprofile;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ProviderApi;
import app.api.RequestCallback;

import com.velnevio.ringmd.datamodel.model.payment.BalanceHistories;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.patientprofile.adapter.BalanceHistoriesAdapter;

/**
 * The provider's earnings: this month's summary as the header, then the whole history.
 */
public class BalanceHistoriesActivity extends BaseActivity {
    private RecyclerView listView;
    /**
     * Set by the first request and read only in historiesCallback's success path, which runs after
     * it has been set.
     */
    private BalanceHistories monthHistories;

    private final RequestCallback<BalanceHistories> historiesCallback = new RequestCallback<BalanceHistories>() {
        @Override
        public void onSuccess(BalanceHistories histories, boolean isRequestFinish) {
            if (!isFinishing()) {
                hideLoading();
                listView.setAdapter(new BalanceHistoriesAdapter(BalanceHistoriesActivity.this, user, histories, monthHistories));
            }
        }

        @Override
        public void onFailure(String errorMessage) {
            if (!isFinishing()) {
                hideLoading();
                showErrorDialog(null, errorMessage, false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screens_toolbar_list);
        setTitle(R.string.balance);
        listView = (RecyclerView) findViewById(R.id.list);
        listView.setLayoutManager(new LinearLayoutManager(this));
        showLoading();
        // The second request starts inside the first one's callback, so monthHistories is set
        // before the adapter is built; a failure in the first request reuses the same error path.
        ProviderApi.loadCurrentBalanceHistories(new RequestCallback<BalanceHistories>() {
            @Override
            public void onSuccess(BalanceHistories histories, boolean isRequestFinish) {
                monthHistories = histories;
                ProviderApi.loadBalanceHistories(historiesCallback);
            }

            @Override
            public void onFailure(String errorMessage) {
                historiesCallback.onFailure(errorMessage);
            }
        });
    }
}
