package com.velnevio.ringmd.screens.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velnevio.ringmd.application.SessionManager;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.account.BasicInformationActivity;
import com.velnevio.ringmd.screens.base.BaseFragment;

/**
 * Successful payment. When the consultation needs the patient's phone and none is on file, it
 * offers to add one in the basic information screen.
 */
public class TransactionSuccessFragment extends BaseFragment implements View.OnClickListener {

    public static TransactionSuccessFragment newInstance(boolean requirePhone) {
        TransactionSuccessFragment fragment = new TransactionSuccessFragment();
        Bundle args = new Bundle();
        args.putBoolean("extra_require_phone", requirePhone);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screens_message, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.payment_successfully);
        Button doneButton = (Button) view.findViewById(R.id.btn_next);
        doneButton.setText(R.string.ok);
        doneButton.setOnClickListener(this);
        Button phoneButton = (Button) view.findViewById(R.id.btn_cancel);
        boolean phoneMissing = getArguments().getBoolean("extra_require_phone")
                && TextUtils.isEmpty(SessionManager.getInstance(getActivity()).getUser().getPhoneRawNumber());
        if (phoneMissing) {
            ((TextView) view.findViewById(R.id.message)).setText(R.string.screens_phone_required_hint);
            phoneButton.setText(R.string.screens_add_phone);
            phoneButton.setOnClickListener(this);
        } else {
            phoneButton.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        Activity activity = getActivity();
        if (view.getId() == R.id.btn_cancel) {
            startActivity(new Intent(activity, BasicInformationActivity.class));
        }
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
