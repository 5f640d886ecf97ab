/*
 * Lists the pending instant requests for a doctor; each row has a pick-up button, and a separate
 * hang-up button releases all requests and finishes. The initial list comes from the "requests"
 * argument, and updateRequests replaces it later, pushing it to the adapter when one exists. Ticks
 * from TimedTickFragment call onTick, which redraws the rows so waiting times advance. Each row's
 * pick-up button carries its InstantRequest as a tag, which onClick reads to know which request to
 * connect.
 */
package com.velnevio.ringmd.screens.instantcall;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.util.DateTimeUtils;
import app.util.ViewUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.velnevio.ringmd.customview.AvatarView;
import com.velnevio.ringmd.datamodel.model.InstantRequest;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.TimedTickFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Allow doctor to select requests
 */
public class InstantCallRequestsFragment extends TimedTickFragment implements 
		View.OnClickListener {

	private ArrayList<InstantRequest> instantRequests;
	private RequestsAdapter adapter;

	public static InstantCallRequestsFragment newInstance(
			ArrayList<InstantRequest> instantRequests) {
		InstantCallRequestsFragment f = new InstantCallRequestsFragment();
		Bundle b = new Bundle();
		b.putParcelableArrayList("requests", instantRequests);
		f.setArguments(b);
		return f;
	}

	/**
	 * Copies the list; if the view is not created yet, the stored copy seeds the adapter in
	 * onCreateView.
	 */
	public void updateRequests(ArrayList<InstantRequest> instantRequests) {
		this.instantRequests = new ArrayList<InstantRequest>(instantRequests);
		if (adapter != null)
			adapter.setRequests(instantRequests);
	}

	@Override
	public void onClick(View v) {
		InstantCallDoctorActivity activity = (InstantCallDoctorActivity) getActivity();
		switch (v.getId()) {
		case R.id.btn_hangup:
			activity.releaseRequestsAndFinish();
			break;
		case R.id.btn_pickup:
			// The tag is set on every bind in getView, so it always matches the row currently
			// shown.
			InstantRequest request = (InstantRequest) v.getTag();
			if (request != null)
				activity.connectToRequest(request);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instantRequests = getArguments().getParcelableArrayList("requests");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.instant_call_doctor_entry_multiple,
				container, false);
		InstantCallDoctorActivity activity = (InstantCallDoctorActivity) getActivity();
		activity.setTitle(R.string.instant_call_common_title);
		activity.setHomeEnabled(false);
		((Button) v.findViewById(R.id.btn_hangup)).setOnClickListener(this);

		ListView requestsList = (ListView) v.findViewById(R.id.requests_list);
		adapter = new RequestsAdapter(getActivity(), instantRequests, this);
		requestsList.setAdapter(adapter);

		// start tick
		this.startTicking();

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// adapter is cleared with the view, so onTick and updateRequests skip it until the view is
		// recreated.
		adapter = null;
	}

	@Override
	protected void onTick() {
		if (adapter != null)
			adapter.notifyChanged();
	}

	/**
	 * Keeps its own copy of the list, so later changes to the caller's list show only after
	 * setRequests.
	 */
	private static class RequestsAdapter extends BaseAdapter {

		private final ImageLoader imageLoader;
		private final DisplayImageOptions imageOptions;

		private final LayoutInflater inflater;
		private final android.view.View.OnClickListener clickListener;
		private List<InstantRequest> requests;

		RequestsAdapter(Context context, List<InstantRequest> requests,
				android.view.View.OnClickListener pickupListener) {
			setRequests(requests);
			this.inflater = LayoutInflater.from(context);
			this.clickListener = pickupListener;
			imageLoader = ImageLoader.getInstance();
			imageOptions = ViewUtils.getFadeDisplayOptions();
		}

		void setRequests(List<InstantRequest> requests) {
			this.requests = new ArrayList<InstantRequest>(requests);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return requests.size();
		}

		@Override
		public Object getItem(int position) {
			return requests.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are the requests' own ids.
			return requests.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled through a ViewHolder; the click listener is attached once per
			// inflated row, while text, avatar and tag are rebound on every call.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.request_list_item,
						parent, false);

				holder = new ViewHolder();
				holder.avatarView = (AvatarView) convertView
						.findViewById(R.id.avatar);
				holder.nameText = (TextView) convertView
						.findViewById(R.id.name);
				holder.symptomText = (TextView) convertView
						.findViewById(R.id.symptom_text);
				holder.secondsLeftText = (TextView) convertView
						.findViewById(R.id.seconds_left);
				holder.pickupButton = convertView.findViewById(R.id.btn_pickup);
				holder.pickupButton.setOnClickListener(clickListener);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			InstantRequest req = requests.get(position);
			holder.nameText.setText(req.getCaller().getName());

			String reason = req.getReason();
			// The typeface is set in both branches because recycled rows would otherwise keep a
			// previous row's italic style.
			if (TextUtils.isEmpty(reason)) {
				holder.symptomText.setText(R.string.call_reason_not_input);
				holder.symptomText.setTypeface(null, Typeface.ITALIC);
			} else {
				holder.symptomText.setText(reason);
				holder.symptomText.setTypeface(null, Typeface.NORMAL);
			}

			// A non-negative time passed is shown as a clock-style waiting time; a negative value
			// shows the direct-call label in bold instead.
			int timePassed = req.getTimePassed();
			if (timePassed >= 0) {
				holder.secondsLeftText.setText("Waiting time: "
						+ DateTimeUtils.formatClock(timePassed, ':'));
				holder.secondsLeftText.setTypeface(null, Typeface.NORMAL);
			} else {
				holder.secondsLeftText.setText(R.string.direct_call);
				holder.secondsLeftText.setTypeface(null, Typeface.BOLD);
			}

			holder.avatarView.setAvatar(req.getCaller());
			// load avatar
			String avatarUrl = req.getCaller().getAvatar();
			if (URLUtil.isNetworkUrl(avatarUrl)) {
				imageLoader.displayImage(avatarUrl, holder.avatarView,
						imageOptions);
			}

			// set tag
			holder.pickupButton.setTag(req);

			return convertView;
		}

		/**
		 * Called on each tick to rebind every visible row with current waiting times.
		 */
		void notifyChanged() {
			notifyDataSetChanged();
		}

		static class ViewHolder {
			AvatarView avatarView;
			TextView nameText;
			TextView symptomText;
			TextView secondsLeftText;
			View pickupButton;
		}
	}
}
