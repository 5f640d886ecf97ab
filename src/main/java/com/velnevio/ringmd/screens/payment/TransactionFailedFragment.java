package com.velnevio.ringmd.screens.payment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseFragment;

/**
 * Failed payment. Retrying answers RESULT_OK, so the payment summary starts payment selection
 * again; cancelling answers RESULT_CANCELED, which closes the summary too.
 */
public class TransactionFailedFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screens_message, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.screens_payment_failed);
        ((TextView) view.findViewById(R.id.message)).setText(R.string.screens_payment_failed_hint);
        Button retryButton = (Button) view.findViewById(R.id.btn_next);
        retryButton.setText(R.string.retry);
        retryButton.setOnClickListener(this);
        Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        cancelButton.setText(R.string.cancel);
        cancelButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        Activity activity = getActivity();
        activity.setResult(view.getId() == R.id.btn_next ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        activity.finish();
    }
}
