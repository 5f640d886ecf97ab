/*
 * Shows the user's saved payment cards in a RecyclerView, with an add-card footer row after them
 * unless the footer is hidden. When the footer is hidden, each card row shows a delete icon
 * instead. Tapping that icon reads the row position from the icon's tag, asks for confirmation,
 * and sends PaymentRequests.deleteCard with that card's id. On success the card is removed from
 * the list and every row is rebound. The adapter keeps a reference to the list it is given, so
 * removals change the caller's list, and setCards or setHideFooter replace state and refresh all
 * rows.
 */
package com.velnevio.ringmd.screens.patientprofile.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.api.PaymentRequests;
import app.api.RequestCallback;
import app.util.ResourceHelper;

import com.velnevio.ringmd.customview.RingIconDrawable;
import com.velnevio.ringmd.customview.RingTextView;
import com.velnevio.ringmd.datamodel.model.HistoryCard;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.base.BaseRingDialog;

import java.util.List;

public class CardListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final BaseActivity activity;
    private List<HistoryCard> cards;
    private final LayoutInflater inflater;
    private final View.OnClickListener addCardClickListener;
    private final String cardTypeLabel;
    private final RingIconDrawable addIcon;
    /**
     * Switches between two modes: false shows the footer and hides the delete icons, true drops
     * the footer and shows a delete icon on each card row.
     */
    private boolean hideFooter = false;

    private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag holds the adapter position, written in onBindViewHolder, and is unboxed from
            // Integer here.
            int position = (int) view.getTag();
            deleteCard(position);
        }
    };

    public CardListAdapter(BaseActivity activity, List<HistoryCard> cards, View.OnClickListener addCardClickListener) {
        this.cards = cards;
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        // Spaces are removed from the label, so a label such as "Credit Card" becomes
        // "CreditCard"; the same label is shown on every card row.
        cardTypeLabel = activity.getString(R.string.credit_card).replace(" ", "");
        this.addCardClickListener = addCardClickListener;
        // Built once and reused on every footer bind; its width and height both use the tiny
        // avatar dimension.
        addIcon = new RingIconDrawable(activity)
                .setShape(1)
                .setBackgroundColor(ResourceHelper.getColorCompat(activity.getResources(), R.color.green))
                .setIcon(3)
                .setIconColor(Color.WHITE)
                .setWidth((int) activity.getResources().getDimension(R.dimen.avatar_size_tiny))
                .setHeight((int) activity.getResources().getDimension(R.dimen.avatar_size_tiny));
    }

    @Override
    public int getItemCount() {
        // With 3 cards this returns 4 when the footer is shown and 3 when it is hidden; an empty
        // list gives 1 (footer only) or 0.
        return hideFooter? cards.size() : cards.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        return cards.get(position).getId();
    }

    // 1 for a card row, 0 for the add-card footer
    @Override
    public int getItemViewType(int position) {
        return position < cards.size() ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder type follows getItemViewType, so positions below cards.size() get a
        // CardViewHolder and the footer at cards.size() gets an AddCardViewHolder.
        if (holder instanceof CardViewHolder) {
            CardViewHolder cardHolder = (CardViewHolder) holder;
            HistoryCard card = cards.get(position);
            cardHolder.typeView.setText(cardTypeLabel);
            cardHolder.numberView.setText(card.getCardNumber());
            int iconResId = card.getCardIconId();
            // A non-positive icon id means the card has no brand image, so the view is hidden
            // rather than left showing a recycled image.
            if (iconResId > 0) {
                cardHolder.imageView.setVisibility(View.VISIBLE);
                cardHolder.imageView.setImageResource(iconResId);
            } else {
                cardHolder.imageView.setVisibility(View.GONE);
            }
            // The tag is rewritten on every bind so that a recycled row always points at its
            // current position.
            if (hideFooter) {
                cardHolder.deleteView.setTag(position);
                cardHolder.deleteView.setVisibility(View.VISIBLE);
                cardHolder.deleteView.setOnClickListener(deleteClickListener);

            } else {
                // Hiding the icon explicitly keeps rows recycled from delete mode from still
                // showing it after the footer comes back.
                cardHolder.deleteView.setVisibility(View.GONE);
            }

        } else {
            AddCardViewHolder addHolder = (AddCardViewHolder) holder;
            addHolder.itemView.setVisibility(View.VISIBLE);
            addHolder.addCardButton.setCompoundDrawables(addIcon, null, null, null);
            addHolder.addCardButton.setOnClickListener(addCardClickListener);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 0 is the footer type returned by getItemViewType; every other type inflates a card row.
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.manage_payment_add_card_footer, parent, false);
            return new AddCardViewHolder(view);
        }
        View view = inflater.inflate(R.layout.manage_payment_item, parent, false);
        return new CardViewHolder(view);
    }

    private class CardViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        ImageView deleteView;
        RingTextView typeView;
        RingTextView numberView;

        CardViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.card_image);
            deleteView = (ImageView) itemView.findViewById(R.id.card_delete);
            typeView = (RingTextView) itemView.findViewById(R.id.card_type);
            numberView = (RingTextView) itemView.findViewById(R.id.card_number);
        }
    }

    private class AddCardViewHolder extends RecyclerView.ViewHolder {

        RingTextView addCardButton;

        AddCardViewHolder(View view) {
            super(view);
            addCardButton = (RingTextView) view.findViewById(R.id.add_card_btn);
        }
    }

    public void setCards(List<HistoryCard> cards) {
        this.cards = cards;
        notifyDataSetChanged();
    }

    public void setHideFooter(boolean hideFooter) {
        this.hideFooter = hideFooter;
        notifyDataSetChanged();
    }

    /**
     * The position is captured when the icon is tapped and is used both when "Yes" is pressed and
     * again when the response arrives. Both callbacks do nothing if the activity is finishing.
     */
    private void deleteCard(final int position) {
        BaseRingDialog dialog = new BaseRingDialog();
        dialog.setMessage(R.string.delete_card_confirm_msg);
        dialog.setPositiveButton(R.string.yes, new BaseRingDialog.ButtonClickListener() {
            @Override
            public void onClick(DialogFragment dialog, int which) {
                activity.showLoading();
                PaymentRequests.deleteCard(cards.get(position).getId(), new RequestCallback<String>() {
                    @Override
                    public void onSuccess(String message, boolean isRequestFinish) {
                        if (!activity.isFinishing()) {
                            activity.hideLoading();
                            cards.remove(position);
                            // A full refresh rebinds every row, so the delete tags are renumbered
                            // after the shift; deleting position 1 of 3 moves the former position
                            // 2 to 1.
                            notifyDataSetChanged();
                            if (!TextUtils.isEmpty(message)) {
                                // The server message is toasted only when it is non-empty; the
                                // removal happens either way.
                                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(String message) {
                        if (!activity.isFinishing()) {
                            activity.hideLoading();
                            activity.showErrorDialog(null, message, false);
                        }
                    }
                });
            }
        }, true);
        // A null listener means "No" only closes the dialog.
        dialog.setNegativeButton(R.string.no, null, true);
        // showAllowingStateLoss lets the dialog appear even after the activity has saved its
        // state.
        dialog.showAllowingStateLoss(activity.getSupportFragmentManager(), "delete_card_dialog");
    }
}
