/*
 * Shows the provider-side screen after an instant request is accepted. The request arrives in the
 * arguments. The view shows an HTML-formatted acceptance title with the caller's name, the name
 * itself, the reason or an italic placeholder, and the caller's avatar. It also sets the title of
 * the hosting InstantCallDoctorActivity and turns off its home button.
 */
package com.velnevio.ringmd.screens.instantcall;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.util.HtmlUtils;
import app.util.ViewUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.velnevio.ringmd.customview.AvatarView;
import com.velnevio.ringmd.datamodel.model.InstantRequest;
import com.velnevio.ringmd.evideodoc.R;

public class InstantCallConnectedFragment extends Fragment {
	private InstantRequest request;
	private String acceptedMessageFormat;

	/**
	 * setAvatar on the caller fills the view first. A network image replaces it only for http or
	 * https URLs.
	 */
	private void loadCallerAvatar(AvatarView avatarView) {
		avatarView.setAvatar(request.getCaller());
		String avatarUrl = request.getCaller().getAvatar();
		DisplayImageOptions options = ViewUtils.getFadeDisplayOptions();
		if (URLUtil.isNetworkUrl(avatarUrl)) {
			ImageLoader.getInstance().displayImage(avatarUrl, avatarView, options);
		}
	}

	public static InstantCallConnectedFragment newInstance(
			InstantRequest request) {
		InstantCallConnectedFragment fragment = new InstantCallConnectedFragment();
		Bundle args = new Bundle();
		args.putParcelable("X_REQUEST", request);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The format string is read in onCreate, so onCreateView only has to fill it in.
		acceptedMessageFormat = getString(R.string.instant_accepted_request);
		this.request = getArguments().getParcelable("X_REQUEST");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.instant_call_doctor_connected,
				container, false);
		// The cast requires InstantCallDoctorActivity as host, because setHomeEnabled is called on
		// it.
		InstantCallDoctorActivity activity = (InstantCallDoctorActivity) getActivity();
		activity.setTitle(R.string.instant_call_common_title);
		activity.setHomeEnabled(false);
		TextView title = (TextView) v.findViewById(R.id.title_request_accepted);
		String name = request.getCaller().getName();
		// The caller's name is passed for two placeholders. The result goes through HtmlUtils, so
		// the format can carry markup such as bold.
		String boldTxt = String.format(acceptedMessageFormat, name, name);
		title.setText(HtmlUtils.htmlToSpanned(boldTxt));

		TextView nameView = (TextView) v.findViewById(R.id.name);
		nameView.setText(name);

		TextView reasonView = (TextView) v.findViewById(R.id.reason);
		String reason = request.getReason();
		// A null or empty reason shows the placeholder in italics. The else branch sets NORMAL
		// explicitly, so a real reason never keeps the italic style.
		if (TextUtils.isEmpty(reason)) {
			reasonView.setText(R.string.call_reason_not_input);
			reasonView.setTypeface(null, Typeface.ITALIC);
		} else {
			reasonView.setText(reason);
			reasonView.setTypeface(null, Typeface.NORMAL);
		}

		AvatarView avatarView = (AvatarView) v.findViewById(R.id.avatar);
		loadCallerAvatar(avatarView);
		return v;
	}
}
