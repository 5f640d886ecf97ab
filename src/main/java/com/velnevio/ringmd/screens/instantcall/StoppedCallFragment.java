/*
 * Shows why an instant call stopped, using the integer "reason" argument written by newInstance.
 * Codes 3 and 4 map to the rejected and cancelled texts, and any other value shows the released
 * text. Tapping the action icon asks the InstantCallDoctorActivity host to handle back.
 */
package com.velnevio.ringmd.screens.instantcall;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseFragment;

public class StoppedCallFragment extends BaseFragment implements
		View.OnClickListener {
	private void showStopReason(int reason, TextView stopReasonText) {
		String text = null;
		switch (reason) {
		case 3:
			text = getString(R.string.instant_stop_reason_rejected);
			break;
		case 4:
			text = getString(R.string.instant_stop_reason_cancelled);
			break;
		// Also covers a missing argument, since Bundle.getInt returns 0 when the key is absent.
		default:
			text = getString(R.string.instant_stop_reason_released);
		}
		stopReasonText.setText(text);
	}

	public static StoppedCallFragment newInstance(int stopReason) {
		StoppedCallFragment f = new StoppedCallFragment();
		Bundle b = new Bundle();
		b.putInt("reason", stopReason);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onClick(View v) {
		InstantCallDoctorActivity activity = (InstantCallDoctorActivity) getActivity();

		switch (v.getId()) {
		case R.id.action_icon:
			activity.handleBack();
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.instant_call_doctor_stopped,
				container, false);
		InstantCallDoctorActivity activity = (InstantCallDoctorActivity) getActivity();
		activity.setTitle(R.string.instant_call_common_title);
		activity.setHomeEnabled(false);

		// get reason to update text
		int stopReason = getArguments().getInt("reason");

		showStopReason(stopReason, (TextView) v.findViewById(R.id.stop_reason));

		// listener
		ImageView btnCancel = (ImageView) v.findViewById(R.id.action_icon);
		btnCancel.setOnClickListener(this);

		return v;
	}
}
