/*
 * onCreate reads the provider, request and reason code from the arguments, and onCreateView fills
 * the header and starts loadSlots. loadSlots fetches date slots by provider id. fillSlotOptions
 * copies up to three start times into slotTimes, labels the radio buttons and removes unused ones.
 * Booking sends the time behind the checked button and then replaces the screen with the
 * appointments list, while choosing another doctor opens the providers list. Both paths finish the
 * host activity.
 */
package com.velnevio.ringmd.screens.instantcall;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.api.RequestCallback;
import app.api.RequestService2;
import app.api.RequestService;
import app.util.DateTimeUtils;
import app.util.HtmlUtils;
import app.util.ViewUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.velnevio.ringmd.customview.AvatarView;
import com.velnevio.ringmd.datamodel.model.DateSlot;
import com.velnevio.ringmd.datamodel.model.InstantRequest;
import com.velnevio.ringmd.datamodel.model.Request;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.base.BaseFragment;
import com.velnevio.ringmd.screens.callrequest.AppointmentsActivity;
import com.velnevio.ringmd.screens.doctorslist.ProvidersActivity;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Shows a provider's suggested time slots as up to three radio options for booking, plus a button
 * to choose another doctor. Bookings go through RequestService2.setCallTime with the instant
 * request's id.
 */
public class InstantCallOtherOptionsFragment extends BaseFragment implements View.OnClickListener {

	private User user;
	/**
	 * A value above 0 selects the not_available message, and 0 or below selects bold_content.
	 */
	private int reason;
	private RadioGroup timeSlots;
	private List<DateSlot> suggestedSlots;
	private InstantRequest instantRequest;
	/**
	 * Parallels radio children 0 to 2. Index i holds the raw start time sent to the server, while
	 * the button shows the reformatted date.
	 */
	private String slotTimes[] = new String[3];
	/**
	 * Both paths act only while the fragment is showing. On success the host is replaced by
	 * AppointmentsActivity.
	 */
	private final RequestCallback<Request> requestCallback = new RequestCallback<Request>() {
		@Override
		public void onSuccess(Request result, boolean isRequestFinish) {
			if (stillShowing()) {
				BaseActivity activity = (BaseActivity) getActivity();
				activity.hideLoading();
				Intent intent = new Intent(activity, AppointmentsActivity.class);
				startActivity(intent);
				activity.finish();
			}
		}

		@Override
		public void onFailure(String errorMessage) {
			if (stillShowing()) {
				BaseActivity activity = (BaseActivity) getActivity();
				activity.hideLoading();
				activity.showErrorDialog(null, errorMessage, false);
			}
		}

	};

	public static InstantCallOtherOptionsFragment newInstance(
			InstantRequest instantRequest, User user, int reason) {
		InstantCallOtherOptionsFragment fragment = new InstantCallOtherOptionsFragment();
		Bundle args = new Bundle();
		args.putParcelable("X_REQUEST", instantRequest);
		args.putParcelable("X_PROVIDER", user);
		args.putInt("reason", reason);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		user = args.getParcelable("X_PROVIDER");
		instantRequest = args.getParcelable("X_REQUEST");
		reason = args.getInt("reason");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.instant_call_other_options,
				container, false);

		AvatarView avatarView = (AvatarView) v.findViewById(R.id.avatar);
		avatarView.setAvatar(user);
		String avatarUrl = user.getAvatar();
		// create display options
		DisplayImageOptions options = ViewUtils.getFadeDisplayOptions();
		if (URLUtil.isNetworkUrl(avatarUrl)) {
			ImageLoader.getInstance().displayImage(avatarUrl, avatarView, options);
		}

		String doctorName = user.getName();
		TextView nameView = (TextView) v.findViewById(R.id.name);
		// Example: reason 1 formats not_available with the doctor's name, and reason 0 uses
		// bold_content. Either result is rendered as HTML.
		String boldTxt = reason > 0 ? String
				.format(getString(R.string.not_available), doctorName)
				: getString(R.string.bold_content, doctorName);
		nameView.setText(HtmlUtils.htmlToSpanned(boldTxt));

		TextView hintView = (TextView) v.findViewById(R.id.appointment_hint);
		hintView.setText(String.format(
				getString(R.string.book_appointment_hint), doctorName));

		// Time slots
		timeSlots = (RadioGroup) v.findViewById(R.id.time_slots);

		Button appointmentButton = (Button) v
				.findViewById(R.id.action_appointment);
		appointmentButton.setOnClickListener(this);
		Button selectDoctorButton = (Button) v.findViewById(R.id.select_doctor);
		selectDoctorButton.setOnClickListener(this);
		loadSlots();
		return v;
	}

	/**
	 * On success the loading is hidden before the showing check. On failure it is hidden only
	 * while the fragment is still showing. An empty result clears every radio button and shows the
	 * no-slots error.
	 */
	private void loadSlots() {
		final BaseActivity activity = (BaseActivity) getActivity();
		activity.showLoading();

		RequestService.fetchDateSlots(user.getId(),
				new RequestCallback<List<DateSlot>>() {
					@Override
					public void onSuccess(List<DateSlot> result, boolean isRequestFinish) {
						activity.hideLoading();
						suggestedSlots = result;
						if (stillShowing()) {
							if (suggestedSlots.isEmpty()) {
								timeSlots.removeAllViews();
								activity.showErrorDialog(
										null,
										getString(R.string.no_available_suggested_slots),
										true);

							} else {
								fillSlotOptions();
							}
						}
					}

					@Override
					public void onFailure(String errorMessage) {
						if (stillShowing()) {
							activity.hideLoading();
							activity.showErrorDialog(null, errorMessage, true);
						}
					}
				});
	}

	private void bookSelectedSlot() {
		String timeSlot = slotTimes[0];
		// Trace: slot_1 checked sends slotTimes[1], and slot_2 sends slotTimes[2]. slot_0, or no
		// checked button at all (-1), falls to the default and sends slotTimes[0].
		switch (timeSlots.getCheckedRadioButtonId()) {
		case R.id.slot_1:
			timeSlot = slotTimes[1];
			break;
		case R.id.slot_2:
			timeSlot = slotTimes[2];
			break;
		default:
			break;
		}

		((BaseActivity) this.getActivity()).showLoading();
		RequestService2.setCallTime(instantRequest.getId(), timeSlot, requestCallback);

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		timeSlots = null;
	}

	private void fillSlotOptions() {

		SimpleDateFormat format = DateTimeUtils.getDayMonthYearTimeFormat();
		int count = 0;
		// Preselects the first option, so booking has a choice without user input.
		timeSlots.check(R.id.slot_0);

		// Fill at most three options; unused ones are removed below
		for (DateSlot slot : suggestedSlots) {
			for (DateSlot.SuggestedSlot suggestedSlot : slot.getSuggestedSlots()) {
				// The i-th suggested slot, counted across all date slots, fills radio child i.
				RadioButton option = (RadioButton) timeSlots
						.getChildAt(count);
				slotTimes[count] = suggestedSlot.getStartTime();

				option.setText(DateTimeUtils.reformatDate(suggestedSlot.getStartTime(), format));
				count++;

				if (count > 2) {
					break;
				}
			}
			// The inner break exits only the inner loop, so this second check is needed to stop
			// the outer loop.
			if (count > 2) {
				break;
			}
		}

		// Index 2 is removed before index 1 so that the first removal does not shift the second.
		// Trace: two slots give count 2, which removes child 2 only. One slot removes child 2 and
		// then child 1.
		if (count < 3) {
			timeSlots.removeViewAt(2);
			if (count < 2) {
				timeSlots.removeViewAt(1);
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_appointment:
			bookSelectedSlot();
			break;
		case R.id.select_doctor:
			// Opens the providers list and closes this screen instead of keeping it on the back
			// stack.
			BaseActivity activity = (BaseActivity) getActivity();
			startActivity(new Intent(activity, ProvidersActivity.class));
			activity.finish();
			break;
		default:
			break;
		}
	}

}
