/*
 * Shows a non-cancelable dialog about an unfinished instant-call request and picks its text,
 * buttons and a numeric callState from the request's state, appointment type and appointment
 * state. newInstance stores the request in the arguments, onCreate reads it back and logs a page
 * view, and onCreateView fills the layout and chooses the branch. Button presses and the back key
 * are turned into IncompleteCallListener callbacks, and callState goes along with a "Next" press.
 * setListener has to be called before any press for the callbacks to fire.
 */
package com.velnevio.ringmd.screens.instantcall;

import android.app.Dialog;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.util.AnalyticsTracker;
import app.util.DateTimeUtils;
import app.util.HtmlUtils;
import app.util.IntentUtils;
import app.util.ResourceHelper;

import com.velnevio.ringmd.application.RingApplication;
import com.velnevio.ringmd.datamodel.model.InstantRequest;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseRingDialog;

import java.util.HashMap;

public class IncompleteCallDialog extends BaseRingDialog implements BaseRingDialog.ButtonClickListener {
	/**
	 * Read from the arguments in onCreate. onCreateView dereferences it, so onCreate must run
	 * first.
	 */
	private InstantRequest request;
	/**
	 * Optional. Each callback is skipped while this is null, and it is not part of the arguments,
	 * so it has to be set again after the fragment is recreated.
	 */
	private IncompleteCallListener listener;

	/**
	 * Keeps the request in the arguments bundle under "X_REQUEST", which the fragment framework
	 * restores on recreation.
	 */
	public static IncompleteCallDialog newInstance(InstantRequest request) {
		IncompleteCallDialog dialog = new IncompleteCallDialog();
		Bundle args = new Bundle();
		args.putParcelable("X_REQUEST", request);
		dialog.setArguments(args);

		return dialog;
	}

	/**
	 * Stays -1 until onCreateView sets 0 to 4, one value per branch there, and onNextClicked
	 * receives it.
	 */
	private int callState = -1;

	@Override
	public void onClick(DialogFragment dialog, int which) {
		switch (which) {
			case Dialog.BUTTON_POSITIVE:
				AnalyticsTracker.logButtonClick("Next", pageName());
				if (listener != null) {
					listener.onNextClicked(request, callState);
				}
				break;
			case Dialog.BUTTON_NEGATIVE:
				AnalyticsTracker.logButtonClick("Cancel", pageName());
				if (listener != null) {
					listener.onCancelClicked(request);
				}
				break;
			case Dialog.BUTTON_NEUTRAL:
				AnalyticsTracker.logButtonClick("OK", pageName());
				if (listener != null) {
					listener.onOkClicked();
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected boolean isMaxWidth() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		request = getArguments().getParcelable("X_REQUEST");

		HashMap<String, String> params = AnalyticsTracker.newParamMap();
		params.put("Page name", pageName());
		AnalyticsTracker.logEventWithParams("View page", params);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new Dialog(getActivity(), getTheme()) {
			@Override
			public void onBackPressed() {
				if (listener != null) {
					listener.onOkClicked();
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setStyle(STYLE_NO_TITLE);

		View v = inflater.inflate(R.layout.dialog_latest_instant_call, container, false);

		setView(v);

		TextView txtDate = (TextView) v.findViewById(R.id.time_txt);
		txtDate.setText(DateTimeUtils.formatInstantDate(getActivity(), request.getDisplayTime()));

		TextView txtReason = (TextView) v.findViewById(R.id.reason_txt);
		txtReason.setText(TextUtils.concat(getString(R.string.reason_colon), " ", request.getReason()));

		TextView txtDescription = (TextView) v.findViewById(R.id.description_txt);

		// State 4: the request was accepted, and the only action offered is rejoining the call.
		if ("accepted".equalsIgnoreCase(request.getState())) {
			callState = 4;
			txtDescription.setText(R.string.instant_call_connected_description);
			setPositiveButton(R.string.rejoin_the_call, this, true);
		} else if ("requested".equalsIgnoreCase(request.getState())
			           && ("open_future".equalsIgnoreCase(request.getAppointmentType())
			           || "call_back_requested".equalsIgnoreCase(request.getAppointmentState()))) {
			// State 3: the request is still "requested" and is either an open_future appointment
			// or a call-back request.
			callState = 3;
			final String supportNumber = RingApplication.getApiInformation().site.support_number;
			// An empty call time selects the call-back text, which has only the support number.
			// Otherwise the scheduled text gets the formatted call time and then the number.
			String text = TextUtils.isEmpty(request.getCallTime()) ?
				              getString(R.string.call_back_requested_description,
					              supportNumber)
				              :
				              getString(R.string.scheduled_requested_description,
					              DateTimeUtils.formatInstantDate(getActivity(), request.getCallTime()),
					              supportNumber);

			Spanned html = HtmlUtils.htmlToSpanned(text);
			SpannableString ss = new SpannableString(html);
			// The span range is counted back from the end. For example, a 5-digit number at the
			// end of a 40-character text covers characters 35 to 40.
			ClickableSpan span = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					IntentUtils.dialNumber(widget.getContext(), supportNumber);
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					ds.setUnderlineText(false);
					ds.setColor(ResourceHelper.getColorCompat(getResources(), R.color.text_span_clickable));
				}
			};
			// The support number sits at the end of the text and is made tappable
			ss.setSpan(span, ss.length() - supportNumber.length(), ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			txtDescription.setText(ss);
			// ClickableSpan only gets taps when the TextView has a link movement method.
			txtDescription.setMovementMethod(LinkMovementMethod.getInstance());

			setNeutralButton(R.string.ok, this, true);

			// State 3 shows only the description and OK, so the date, header and reason are
			// hidden.
			txtDate.setVisibility(View.GONE);
			v.findViewById(R.id.last_instant_call_txt).setVisibility(View.GONE);
			v.findViewById(R.id.reason_txt).setVisibility(View.GONE);
		} else {
			// This branch is reached when state 3 does not match. "requested" gives 2, an
			// open_future appointment that is not "requested" gives 1, and anything else gives 0.
			// All three get Cancel.
			if ("requested".equalsIgnoreCase(request.getState())) {
				callState = 2;
				txtDescription.setText(R.string.instant_call_paid);
				setPositiveButton(R.string.resume, this, true);
			} else if ("open_future".equalsIgnoreCase(request.getAppointmentType())) {
				callState = 1;
				txtDescription.setText(HtmlUtils.htmlToSpanned(
					getString(R.string.call_back_scheduled,
						DateTimeUtils.formatInstantDate(getActivity(), request.getCallTime()))
				));
				// The date is hidden because the call time is already shown inside the description
				// text.
				txtDate.setVisibility(View.GONE);
				setPositiveButton(R.string.text_continue, this, true);
			} else {
				callState = 0;
				setPositiveButton(R.string.text_continue, this, true);
			}

			setNegativeButton(R.string.cancel, this, true);
		}

		// Together with the onBackPressed override, this leaves the buttons as the only way to act
		// on the dialog.
		setCancelable(false);
		// The base class's view is returned rather than v, which was handed over through setView.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	public void setListener(IncompleteCallListener listener) {
		this.listener = listener;
	}

	/**
	 * The same page name is used for the page-view event and for every button-click event.
	 */
	private static String pageName() {
		return "Incomplete call page";
	}

	public interface IncompleteCallListener {
		void onNextClicked(InstantRequest request, int callState);

		void onCancelClicked(InstantRequest request);

		void onOkClicked();
	}
}
