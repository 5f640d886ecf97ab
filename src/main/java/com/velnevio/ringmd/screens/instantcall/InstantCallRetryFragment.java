/*
 * Gives the caller a retry or cancel choice. A boolean from the arguments switches the title to a
 * network-issue message. Both buttons delegate to the hosting InstantCallCallerActivity.
 */
package com.velnevio.ringmd.screens.instantcall;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseFragment;

public class InstantCallRetryFragment extends BaseFragment
        implements View.OnClickListener {
    private boolean networkIssue;

    public static InstantCallRetryFragment newInstance(boolean networkIssue) {
        InstantCallRetryFragment fragment = new InstantCallRetryFragment();
        Bundle args = new Bundle();
        args.putBoolean("extra_having_network_issue", networkIssue);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The flag is read in onAttach, which runs before onCreateView. Missing arguments leave it
     * false.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getArguments() != null) {
            this.networkIssue = getArguments().getBoolean("extra_having_network_issue");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.instant_call_caller_retry,
                container, false);

        Button retryButton = (Button) v.findViewById(R.id.btn_retry);
        retryButton.setOnClickListener(this);

        Button cancelButton = (Button) v.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);

        // When the flag is false, the layout's own title stays.
        if (networkIssue) {
            TextView titleTextView = v.findViewById(R.id.title);
            titleTextView.setText(R.string.error_network_issue);
        }

        return v;
    }

    @Override
    public void onClick(View v) {
        // The cast requires InstantCallCallerActivity as host, because retryCall and cancelCall
        // are called on it.
        InstantCallCallerActivity callerActivity = ((InstantCallCallerActivity) getActivity());
        switch (v.getId()) {
        case R.id.btn_retry:
            callerActivity.retryCall();
            break;
        case R.id.btn_cancel:
            callerActivity.cancelCall();
            break;
        default:
            break;
        }

    }

}
