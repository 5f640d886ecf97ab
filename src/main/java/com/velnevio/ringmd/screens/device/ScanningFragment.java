/*
 * Ties a spinning image to the fragment's view lifecycle: onCreateView inflates the layout and
 * starts the rotate animation on the progress image, and onDestroyView stops it again.
 */
package com.velnevio.ringmd.screens.device;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseFragment;

/**
 * Fragment showing a rotating progress indicator while scanning for devices.
 */
public class ScanningFragment extends BaseFragment {

	private ImageView progressView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.scanning_devices_fragment,
				container, false);
		progressView = (ImageView) view.findViewById(R.id.progress);
		Animation rotate = AnimationUtils.loadAnimation(getActivity(),
				R.anim.calling_rotate);
		progressView.startAnimation(rotate);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing the animation and the reference lets the old view hierarchy be released while
		// the fragment may live on. progressView must not be used again until onCreateView runs.
		progressView.clearAnimation();
		progressView = null;
	}
}
