/*
 * Lists past payments, one row each. Each row's date and time come from parsing the payment's time
 * string with the ISO date-time format and reformatting it into separate day-month-year and time
 * texts. The row's PaymentHistory is stored as the item view's tag, so the single shared click
 * listener knows which payment was tapped. Tapping opens the receipt link through an ACTION_VIEW
 * intent, or shows a toast when there is no link, and logs an analytics page-view event in both
 * cases.
 */
package com.velnevio.ringmd.screens.patientprofile.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.util.AnalyticsTracker;
import app.util.DateTimeUtils;

import com.velnevio.ringmd.customview.RingTextView;
import com.velnevio.ringmd.datamodel.model.payment.PaymentHistory;
import com.velnevio.ringmd.evideodoc.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PaymentHistoryAdapter extends RecyclerView.Adapter<PaymentHistoryAdapter.PaymentViewHolder> {

    private Context context;
    private List<PaymentHistory> payments;
    private LayoutInflater inflater;
    private final SimpleDateFormat inputDateFormat;
    private final SimpleDateFormat dateFormat;
    private final SimpleDateFormat timeFormat;
    private View.OnClickListener receiptClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is set to the row's PaymentHistory in onBindViewHolder.
            PaymentHistory paymentHistory = (PaymentHistory) view.getTag();
            if (!TextUtils.isEmpty(paymentHistory.getReceiptLink())) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(paymentHistory.getReceiptLink()));
                context.startActivity(intent);
            } else {
                Toast.makeText(context, R.string.receipt_not_found, Toast.LENGTH_SHORT).show();
            }
            // The event is logged whether or not a receipt link was found.
            HashMap<String, String> params = AnalyticsTracker.newParamMap();
            params.put("Page name", "Receipt page");
            AnalyticsTracker.logEventWithParams("View page", params);
        }
    };

    public PaymentHistoryAdapter(Context context, List<PaymentHistory> payments) {
        this.payments = payments;
        this.context = context;
        inflater = LayoutInflater.from(context);
        // The three formats are created once here and reused for every bind.
        inputDateFormat = DateTimeUtils.getIsoDateTimeFormat();
        dateFormat = DateTimeUtils.getDayMonthYearFormat();
        timeFormat = DateTimeUtils.getTimeFormat();
    }

    @Override
    public int getItemCount() {
        return payments.size();
    }

    public void setPayments(List<PaymentHistory> payments) {
        this.payments = payments;
        notifyDataSetChanged();
    }

    @Override
    public PaymentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.payment_history_item, parent, false);
        return new PaymentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PaymentViewHolder holder, int position) {
        PaymentHistory paymentHistory = payments.get(position);
        try {
            // Visibility is set back to VISIBLE on success because a recycled holder may have been
            // hidden by an earlier parse failure.
            Date date = inputDateFormat.parse(paymentHistory.getTime());
            holder.dateView.setText(dateFormat.format(date));
            holder.timeView.setText(timeFormat.format(date));
            holder.dateView.setVisibility(View.VISIBLE);
            holder.timeView.setVisibility(View.VISIBLE);
        } catch (ParseException e) {
            e.printStackTrace();
            // INVISIBLE rather than GONE keeps the space of the date and time, so the other
            // columns stay in place.
            holder.dateView.setVisibility(View.INVISIBLE);
            holder.timeView.setVisibility(View.INVISIBLE);
        }
        holder.orderIdView.setText(paymentHistory.getReference());
        // A payment without a provider shows an empty name.
        holder.providerView.setText(paymentHistory.getProvider() != null ? paymentHistory.getProvider().getName() : "");
        holder.amountView.setText(paymentHistory.getPrice());
        holder.itemView.setTag(paymentHistory);
        holder.itemView.setOnClickListener(receiptClickListener);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it follows the row's place rather than the payment itself.
        return position;
    }

    class PaymentViewHolder extends RecyclerView.ViewHolder {

        RingTextView dateView;
        RingTextView timeView;
        RingTextView orderIdView;
        RingTextView providerView;
        RingTextView amountView;

        PaymentViewHolder(View itemView) {
            super(itemView);
            dateView = (RingTextView) itemView.findViewById(R.id.date);
            timeView = (RingTextView) itemView.findViewById(R.id.time);
            orderIdView = (RingTextView) itemView.findViewById(R.id.order_id_content);
            providerView = (RingTextView) itemView.findViewById(R.id.provider_name);
            amountView = (RingTextView) itemView.findViewById(R.id.amount_content);
        }
    }
}
