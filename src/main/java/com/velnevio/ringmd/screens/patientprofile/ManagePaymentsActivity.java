package com.velnevio.ringmd.screens.patientprofile;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.PaymentRequests;
import app.api.RequestCallback;

import com.adyen.clientencryption.Card;
import com.velnevio.ringmd.datamodel.model.HistoryCard;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.patientprofile.adapter.CardListAdapter;
import com.velnevio.ringmd.screens.payment.CardInputDialog;
import com.velnevio.ringmd.screens.payment.SelectPaymentCardsFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The patient's saved cards. The footer row adds a card; the edit action swaps it for a delete
 * button on each card.
 */
public class ManagePaymentsActivity extends BaseActivity {
    private CardListAdapter adapter;
    private boolean editing;

    private final RequestCallback<List<HistoryCard>> cardsCallback = new RequestCallback<List<HistoryCard>>() {
        @Override
        public void onSuccess(List<HistoryCard> cards, boolean isRequestFinish) {
            if (!isFinishing()) {
                hideLoading();
                adapter.setCards(cards);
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

    private final SelectPaymentCardsFragment.CardAddedListener cardAddedListener = new SelectPaymentCardsFragment.CardAddedListener() {
        @Override
        public void onCardCreated(Card card) {
            showLoading();
            PaymentRequests.addAdyenCard(card, new RequestCallback<String>() {
                @Override
                public void onSuccess(String message, boolean isRequestFinish) {
                    if (!isFinishing() && !TextUtils.isEmpty(message)) {
                        Toast.makeText(ManagePaymentsActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                    PaymentRequests.getSavedCards(cardsCallback);
                }

                @Override
                public void onFailure(String errorMessage) {
                    cardsCallback.onFailure(errorMessage);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screens_toolbar_list);
        setTitle(R.string.manage_payments);
        adapter = new CardListAdapter(this, new ArrayList<HistoryCard>(), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CardInputDialog dialog = CardInputDialog.newInstance();
                dialog.setCardAddedListener(cardAddedListener);
                dialog.showAllowingStateLoss(getSupportFragmentManager(), "CardInputDialog");
            }
        });
        RecyclerView listView = (RecyclerView) findViewById(R.id.list);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(adapter);
        showLoading();
        PaymentRequests.getSavedCards(cardsCallback);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.action_done, Menu.NONE, editing ? R.string.prompt_done : R.string.edit)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            editing = !editing;
            adapter.setHideFooter(editing);
            invalidateOptionsMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
