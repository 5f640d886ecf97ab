/*
 * Lets the user choose a payment card from a spinner that combines saved cards fetched from the
 * server with cards entered during this visit through CardInputDialog. onCreateView wires the
 * add-card button and starts loadCards. Its result, or an empty list on failure, goes to
 * showCards, which creates the spinner adapter once per view and preselects the first saved card.
 * Cards built by the dialog are appended to the adapter's in-memory list and selected.
 * onDestroyView drops the views, dialog and adapter, so the callbacks check stillShowing or null
 * fields before touching them.
 */
package com.velnevio.ringmd.screens.payment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import app.api.PaymentRequests;
import app.api.RequestCallback;
import app.util.ResourceHelper;

import com.adyen.clientencryption.Card;
import com.velnevio.ringmd.customview.RingIconDrawable;
import com.velnevio.ringmd.datamodel.model.HistoryCard;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class SelectPaymentCardsFragment extends BaseFragment {

    private List<HistoryCard> cards;
    private Spinner cardSpinner;
    private TextView addCardButton;
    private CardInputDialog cardInputDialog;
    private CardSpinnerAdapter adapter;
    /**
     * The null checks cover a card arriving before the saved cards have loaded or after the view
     * is gone. With 2 saved cards and one new card the count is 4, so index 3, the new card, is
     * selected.
     */
    private CardAddedListener cardAddedListener = new CardAddedListener() {
        @Override
        public void onCardCreated(Card card) {
            if (adapter != null && cardSpinner != null) {
                adapter.encryptedCards.add(card);
                adapter.notifyDataSetChanged();
                cardSpinner.setSelection(adapter.getCount() - 1);
            }
        }
    };

    private final View.OnClickListener addCardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The dialog is created once and reused, so the listener is attached once;
            // onDestroyView clears it, so a new view gets a fresh dialog.
            if (cardInputDialog == null) {
                cardInputDialog = CardInputDialog.newInstance();
                cardInputDialog.setCardAddedListener(cardAddedListener);
            }
            cardInputDialog.showAllowingStateLoss(getChildFragmentManager(), "CardInputDialog");
        }
    };

    public interface CardAddedListener {
        void onCardCreated(Card card);
    }

    private void loadCards() {
        // The loading indicator cannot be cancelled, which keeps the user from using the spinner
        // until the cards arrive.
        showNonCancelableLoading();
        PaymentRequests.getSavedCards(new RequestCallback<List<HistoryCard>>() {
            @Override
            public void onSuccess(List<HistoryCard> result, boolean isRequestFinish) {
                if (stillShowing()) {
                    cards = result;
                    showCards();
                    hideLoading();
                }
            }

            @Override
            public void onFailure(String message) {
                if (stillShowing()) {
                    // On failure an empty list is used, so the spinner still shows its placeholder
                    // and new cards can still be added; the failure message is not shown.
                    cards = new ArrayList<>();
                    showCards();
                    hideLoading();
                }
            }
        });
    }

    private void showCards() {
        // The adapter is created only once per view; later calls only change the selection and
        // refresh.
        if (adapter == null) {
            adapter = new CardSpinnerAdapter(getActivity(), R.layout.select_card_row, cards);
            cardSpinner.setAdapter(adapter);
        }
        // Position 1 is the first saved card because position 0 is the placeholder; with no saved
        // cards the placeholder stays selected.
        if (cards.size() > 0) {
            cardSpinner.setSelection(1);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.select_payment_cards_fragment, container, false);
        cardSpinner = (Spinner) v.findViewById(R.id.card_spinner);
        addCardButton = (TextView) v.findViewById(R.id.add_card_btn);
        addCardButton.setOnClickListener(addCardClickListener);
        addCardButton.setCompoundDrawables(null, null,
                new RingIconDrawable(getContext())
                        .setShape(1)
                        .setBorderColor(ResourceHelper.getColorCompat(getResources(), R.color.blue_light))
                        .setBorderWidth((int) getResources().getDimension(R.dimen.shadow_divider_height))
                        .setIcon(3)
                        .setIconColor(ResourceHelper.getColorCompat(getResources(), R.color.blue_light))
                , null);
        loadCards();
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cardSpinner = null;
        addCardButton = null;
        cardInputDialog = null;
        adapter = null;
    }

    /**
     * Rows are ordered as follows: position 0 is a placeholder, then the saved cards, then Card
     * entries.
     */
    private static class CardSpinnerAdapter extends ArrayAdapter {

        private List<HistoryCard> cards;
        /**
         * Cards entered through CardInputDialog, held only in memory and listed after the saved
         * cards.
         */
        private List<Card> encryptedCards;
        private LayoutInflater inflater;
        private String snippetFormat;
        private int layoutRes;

        CardSpinnerAdapter(Context context, int layoutResId, List<HistoryCard> cards) {
            // No list is passed to ArrayAdapter, so its own storage stays empty; getCount and
            // getItem are overridden to read the two lists instead.
            super(context, layoutResId);
            this.layoutRes = layoutResId;
            this.cards = cards;
            encryptedCards = new ArrayList<>();
            inflater = LayoutInflater.from(context);
            snippetFormat = context.getString(R.string.card_number_snippet);
        }

        private class CardSpinnerViewHolder {
            TextView textView;
            ImageView iconView;
        }

        private View getRowView(int position, View convertView, ViewGroup parent) {
            CardSpinnerViewHolder viewHolder;
            // A new row view gets a holder stored in its tag; a recycled row reuses the holder
            // from its tag.
            if (convertView == null) {
                convertView = inflater.inflate(layoutRes, parent, false);
                viewHolder = new CardSpinnerViewHolder();
                viewHolder.textView = (TextView) convertView.findViewById(R.id.card_txt);
                viewHolder.iconView = (ImageView) convertView.findViewById(R.id.card_icon);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (CardSpinnerViewHolder) convertView.getTag();
            }

            // getItem returns null for the placeholder, which ends up in the dashed branch below.
            Object item = getItem(position);
            if (item instanceof HistoryCard) {
                HistoryCard card = (HistoryCard) item;
                String cardNumberText = String.format(snippetFormat, card.getCardNumber());
                viewHolder.textView.setText(cardNumberText);
                int iconRes = card.getCardIconId();
                if (iconRes > 0) {
                    viewHolder.iconView.setVisibility(View.VISIBLE);
                    viewHolder.iconView.setImageResource(iconRes);
                } else {
                    viewHolder.iconView.setVisibility(View.GONE);
                }

            } else if (item instanceof Card) {
                Card card = (Card) item;
                // Entered cards show the number as read back from the Card and have no brand icon.
                viewHolder.textView.setText(card.getNumber());
                viewHolder.iconView.setVisibility(View.GONE);
            } else {
                viewHolder.iconView.setVisibility(View.GONE);
                viewHolder.textView.setText("-----------");
            }
            return convertView;
        }

        @Override
        public int getCount() {
            // The extra 1 is the placeholder; 2 saved cards and 1 new card give 4.
            return cards.size() + encryptedCards.size() + 1;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getRowView(position, convertView, parent);
        }

        // Position 0 is the empty placeholder row
        @Override
        public Object getItem(int position) {
            // Shifting by one skips the placeholder: with 2 saved cards, position 3 becomes index
            // 2 and maps to encryptedCards.get(0).
            position--;
            if (position < 0) {
                return null;
            }
            if (position < cards.size()) {
                return cards.get(position);
            }
            if (position < cards.size() + encryptedCards.size()) {
                return encryptedCards.get(position - cards.size());
            }
            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getRowView(position, convertView, parent);
        }
    }
}
