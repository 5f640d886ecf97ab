/*
 * Empty state for the instant-call screen when no calls are shown. It registers statusListener
 * with the shared RealtimeEventManager in onCreateView and removes it in onDestroyView. Each
 * progress report switches the image, text and online button between two states. Tapping the
 * online button shows a loading text, hides the button and asks the manager to update the
 * subscription, after which the listener's next report redraws the view.
 */
package com.velnevio.ringmd.screens.instantcall;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.listener.ProgressListener;
import app.listener.RealtimeEventManager;

import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseFragment;

public class NoCallsFragment extends BaseFragment implements
		View.OnClickListener {
	private ImageView imageView;
	private Button onlineButton;
	private TextView emptyText;

	private RealtimeEventManager statusManager;
	private ProgressListener statusListener = new ProgressListener() {

		@Override
		public void onProgress(int progress) {
			// A progress value of 1 shows the variant with the online button; any other value
			// hides that button.
			if (progress == 1) {
				imageView.setImageResource(R.drawable.ic_light);
				onlineButton.setVisibility(View.VISIBLE);
				emptyText.setText(R.string.not_available_instant_call);
			} else {
				imageView.setImageResource(R.drawable.no_instant_call);
				onlineButton.setVisibility(View.GONE);
				emptyText.setText(R.string.no_instant_call);
			}

		}
	};

	public static NoCallsFragment newInstance() {
		NoCallsFragment f = new NoCallsFragment();
		return f;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_online) {
			// change current status
			emptyText.setText(R.string.prompt_loading);
			onlineButton.setVisibility(View.GONE);
			statusManager
					.updateSubscription(2);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.instant_call_doctor_no_calls,
				container, false);
		InstantCallDoctorActivity activity = (InstantCallDoctorActivity) getActivity();
		activity.setTitle(R.string.instant_call_common_title);
		activity.setHomeEnabled(false);
		
		imageView = (ImageView) v.findViewById(R.id.image);
		onlineButton = (Button) v.findViewById(R.id.btn_online);
		onlineButton.setOnClickListener(this);
		emptyText = (TextView) v.findViewById(R.id.empty);

		statusManager = RealtimeEventManager.getInstance(getActivity());
		statusManager.addNetworkListener(statusListener);

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unregistering here matches the registration in onCreateView, so the listener does not
		// touch views after they are gone.
		statusManager.removeNetworkListener(statusListener);
	}
}
