/*
 * Lists a user's balance history entries under a summary header. Position 0 is always the header,
 * built from headerHistories, and positions 1 onward show the entries of histories shifted by one.
 * setHistories swaps both sources and redraws everything. The header's update-account button opens
 * FinancialDetailsActivity.
 */
package com.velnevio.ringmd.screens.patientprofile.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.percentlayout.widget.PercentRelativeLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.util.DateTimeUtils;
import app.util.HtmlUtils;

import com.velnevio.ringmd.customview.RingTextView;
import com.velnevio.ringmd.datamodel.model.PackageRequest;
import com.velnevio.ringmd.datamodel.model.Request;
import com.velnevio.ringmd.datamodel.model.payment.BalanceHistories;
import com.velnevio.ringmd.datamodel.model.payment.BalanceHistory;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.doctorprofile.FinancialDetailsActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BalanceHistoriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Entries shown as rows; the header totals come from the separate headerHistories.
     */
    private BalanceHistories histories;
    private BalanceHistories headerHistories;
    private LayoutInflater inflater;
    private SimpleDateFormat parseFormat;
    private SimpleDateFormat displayFormat;
    private Context context;
    private User user;
    private View.OnClickListener noOpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    public BalanceHistoriesAdapter(Context context, User user, BalanceHistories histories, BalanceHistories headerHistories) {
        this.user = user;
        this.histories = histories;
        this.headerHistories = headerHistories;
        this.context = context;
        inflater = LayoutInflater.from(context);
        // createdAt strings are parsed with the ISO date-time format and shown with the US date
        // format.
        parseFormat = DateTimeUtils.getIsoDateTimeFormat();
        displayFormat = DateTimeUtils.getUsDateFormat();
    }

    public void setHistories(BalanceHistories histories, BalanceHistories headerHistories) {
        this.histories = histories;
        this.headerHistories = headerHistories;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The added one is the header row, so even an empty history still shows the header.
        return histories.getBalanceHistories().size() + 1; // header
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof BalanceHeaderHolder) {
            BalanceHeaderHolder holder = (BalanceHeaderHolder) viewHolder;
            // An empty header set shows the grey wallet image and hides the earnings box;
            // INVISIBLE keeps its space so the header layout does not shift.
            if (headerHistories.getBalanceHistories().isEmpty()) {
                holder.walletImage.setImageResource(R.drawable.img_wallet_bw);
                holder.earningsContainer.setVisibility(View.INVISIBLE);
            } else {
                holder.walletImage.setImageResource(R.drawable.img_wallet_clr);
                holder.earningsContainer.setVisibility(View.VISIBLE);
                holder.earningsText.setText(headerHistories.getCreditTotal());
            }
            // Sums the sessions used across header entries: each package request adds sessions
            // bought minus sessions left, and an entry without one adds nothing. Example: requests
            // of 10 with 7 left and 5 with 5 left give 3 + 0 = 3. A total of zero or less hides
            // the text.
            int consultations = 0;
            for (BalanceHistory history : headerHistories.getBalanceHistories()) {
                Request request = history.getPackageRequest();
                consultations += request != null ? (request.getNumberOfSessions() - request.getNumberOfSessionsLeft()) : 0;
            }
            if (consultations <= 0) {
                holder.consultationsText.setVisibility(View.INVISIBLE);
            } else {
                // The formatted string is markup, so it goes through HtmlUtils before display.
                String text = context.getString(R.string.monthly_consultations_not_empty, consultations);
                holder.consultationsText.setText(HtmlUtils.htmlToSpanned(text));
                holder.consultationsText.setVisibility(View.VISIBLE);
            }
        } else if (viewHolder instanceof BalanceHistoryItemHolder) {
            BalanceHistoryItemHolder holder = (BalanceHistoryItemHolder) viewHolder;
            // Minus one skips the header row at position 0.
            BalanceHistory history = histories.getBalanceHistories().get(position - 1);
            PackageRequest request = history.getPackageRequest();
            try {
                Date date = parseFormat.parse(history.getCreatedAt());
                holder.dateView.setText(displayFormat.format(date));
                holder.dateView.setVisibility(View.VISIBLE);
            } catch (ParseException e) {
                // If createdAt cannot be parsed, the date cell is hidden but keeps its width.
                e.printStackTrace();
                holder.dateView.setVisibility(View.INVISIBLE);
            }
            // Doctors get no package column and a client column at 40% of the width; practitioners
            // get the package column and a client column at 55%. The percent is changed on the
            // existing layout params, which the PercentRelativeLayout reads at its next layout
            // pass. For other users both stay as the layout or an earlier binding left them.
            if (Provider.isDoctor(user)) {
                holder.packageContainer.setVisibility(View.GONE);
                ((PercentRelativeLayout.LayoutParams) holder.clientContainer.getLayoutParams()).getPercentLayoutInfo().widthPercent = 0.40f;
            } else if (Provider.isPractitioner(user)) {
                ((PercentRelativeLayout.LayoutParams) holder.clientContainer.getLayoutParams()).getPercentLayoutInfo().widthPercent = 0.55f;
                holder.packageContainer.setVisibility(View.VISIBLE);
            }
            // Without a package request the client name and package cells are removed from the
            // layout.
            if (request != null) {
                holder.clientNameView.setVisibility(View.VISIBLE);
                holder.clientNameView.setText(request.getPatientName());
                holder.packageView.setVisibility(View.VISIBLE);
                holder.packageView.setText(request.getPackageName());
            } else {
                holder.clientNameView.setVisibility(View.GONE);
                holder.packageView.setVisibility(View.GONE);
            }

            holder.amountView.setText(history.getConvertedAmount());
            // The tag carries the entry for any click handler that reads the row.
            holder.itemView.setTag(history);
            holder.itemView.setOnClickListener(noOpClickListener);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 0 and 1 are the only types getItemViewType returns.
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.balance_histories_header, parent, false);
            return new BalanceHeaderHolder(view);
        } else if (viewType == 1) {
            View view = inflater.inflate(R.layout.balance_history_item, parent, false);
            return new BalanceHistoryItemHolder(view);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    class BalanceHistoryItemHolder extends RecyclerView.ViewHolder {
        RingTextView dateView;
        RingTextView packageView;
        RingTextView clientNameView;
        RingTextView amountView;
        View clientContainer;
        View packageContainer;

        BalanceHistoryItemHolder(final View itemView) {
            super(itemView);
            dateView = (RingTextView) itemView.findViewById(R.id.date_content);
            packageView = (RingTextView) itemView.findViewById(R.id.package_content);
            clientNameView = (RingTextView) itemView.findViewById(R.id.client_name);
            amountView = (RingTextView) itemView.findViewById(R.id.amount_content);
            packageContainer = itemView.findViewById(R.id.package_container);
            clientContainer = itemView.findViewById(R.id.client_container);
        }
    }

    class BalanceHeaderHolder extends RecyclerView.ViewHolder {
        private ImageView walletImage;
        private TextView consultationsText;
        private TextView earningsText;
        private ViewGroup earningsContainer;

        BalanceHeaderHolder(final View itemView) {
            super(itemView);
            walletImage = (ImageView) itemView.findViewById(R.id.img_wallet);
            consultationsText = (TextView) itemView.findViewById(R.id.txt_consultations);
            earningsText = (TextView) itemView.findViewById(R.id.txt_earnings);
            earningsContainer = (ViewGroup) itemView.findViewById(R.id.earning_container);
            // Placeholder text with a count of 0; onBindViewHolder replaces or hides it.
            consultationsText.setText(itemView.getContext().getString(R.string.monthly_consultations_not_empty, 0));
            // accountClickListener is set by a field initializer, which Java runs before this
            // constructor body, so it is already non-null here.
            itemView.findViewById(R.id.btn_update_account).setOnClickListener(accountClickListener);
        }

        private View.OnClickListener accountClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), FinancialDetailsActivity.class);
                v.getContext().startActivity(intent);
            }
        };
    }

}
