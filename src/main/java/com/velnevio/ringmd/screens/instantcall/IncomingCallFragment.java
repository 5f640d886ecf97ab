/*
 * Shows one incoming instant request (caller name, reason, price, avatar) and lets the user reject
 * or accept it through the InstantCallDoctorActivity host. The keyguard state read when the view
 * is created picks the mode. When locked, a full-screen layout is used and touchListener on the
 * root view turns horizontal drags of the hang-up or pick-up button into removeRequest or
 * connectToRequest once a button passes a threshold. When unlocked, a popup layout uses plain
 * clicks routed through onClick. Button screen bounds and resting margins are computed lazily on
 * the first touch, after layout has placed the buttons.
 */
package com.velnevio.ringmd.screens.instantcall;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.ResourceHelper;
import app.util.ViewUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.velnevio.ringmd.customview.AvatarView;
import com.velnevio.ringmd.datamodel.model.InstantRequest;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseFragment;

/**
 * Allow user to accept/reject a particular request
 */
public class IncomingCallFragment extends BaseFragment implements
		View.OnClickListener {

	private boolean keyguardLocked;
	/**
	 * Set once a swipe fires an action; touchListener then ignores every later touch, so the
	 * action cannot fire twice.
	 */
	private boolean actionTriggered;
	private InstantRequest request;
	private ImageButton hangupButton;
	private ImageButton pickupButton;
	private ImageView arrowLeft;
	private ImageView arrowRight;
	private TextView hintText;
	/**
	 * Screen-coordinate rectangles, compared against raw touch coordinates to choose which button
	 * a drag grabs.
	 */
	private Rect hangupBounds;
	private Rect pickupBounds;
	/**
	 * Resting margins, used both as the lower clamp while dragging and as the value restored on
	 * release.
	 */
	private int hangupMinMargin;
	private int pickupMinMargin;
	private int swipeThreshold;
	private int screenWidth;
	/**
	 * Last x in view coordinates; each move uses the difference from it, so the drag is
	 * incremental.
	 */
	private int touchLastX;
	private View draggedView;

	/**
	 * Reads the resting margins from the current layout params, so it has to run before any drag
	 * changes them; touchListener calls it on the first ACTION_DOWN while hangupBounds is still
	 * null. Bounds come from on-screen location plus measured size.
	 */
	private void computeBounds() {
		// compute pickup & hangup positions
		Point screen = ViewUtils.getScreenSize((Context) getActivity());
		screenWidth = screen.x;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) hangupButton
				.getLayoutParams();
		hangupMinMargin = params.rightMargin;

		params = (RelativeLayout.LayoutParams) pickupButton.getLayoutParams();
		pickupMinMargin = params.leftMargin;

		int[] location = new int[2];
		hangupButton.getLocationOnScreen(location);
		hangupBounds = new Rect(location[0], location[1], location[0]
				+ hangupButton.getMeasuredWidth(), location[1]
				+ hangupButton.getMeasuredHeight());

		pickupButton.getLocationOnScreen(location);
		pickupBounds = new Rect(location[0], location[1], location[0]
				+ pickupButton.getMeasuredWidth(), location[1]
				+ pickupButton.getMeasuredHeight());
	}

	@Override
	public void onClick(View v) {
		InstantCallDoctorActivity activity = (InstantCallDoctorActivity) getActivity();
		switch (v.getId()) {
		case R.id.btn_hangup:
			activity.removeRequest(request);
			break;
		case R.id.btn_pickup:
			activity.connectToRequest(request);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		request = getArguments().getParcelable("X_REQUEST");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		KeyguardManager km = (KeyguardManager) getActivity()
				.getSystemService(Context.KEYGUARD_SERVICE);
		// Checked once per view creation; it decides both the layout and whether swipe or click
		// handling is installed.
		keyguardLocked = km.inKeyguardRestrictedInputMode();

		View v;
		if (keyguardLocked)
			v = inflater.inflate(R.layout.incoming_direct_call_full, container,
					false);
		else
			v = inflater.inflate(R.layout.incoming_direct_call_popup,
					container, false);

		InstantCallDoctorActivity activity = (InstantCallDoctorActivity) getActivity();
		activity.setHomeEnabled(false);

		((TextView) v.findViewById(R.id.name)).setText(request.getCaller()
				.getName());

		TextView descriptionText=(TextView) v.findViewById(R.id.description);
		TextView priceText=(TextView) v.findViewById(R.id.price);
		// Free requests hide description and price. Paid ones show the reason, or an italic
		// placeholder when it is empty, and let long reasons scroll inside the TextView.
		if (!request.isFree()) {
			String reason = request.getReason();
			if (TextUtils.isEmpty(reason)) {
				descriptionText
						.setText(R.string.call_reason_not_input);
				descriptionText.setTypeface(null, Typeface.ITALIC);
			} else {
				descriptionText.setText(reason);
			}

			descriptionText.setMovementMethod(new ScrollingMovementMethod());
			priceText.setText(request.getPrice());
		} else {
			descriptionText.setVisibility(View.INVISIBLE);
			priceText.setVisibility(View.INVISIBLE);
		}

		hangupButton = (ImageButton) v.findViewById(R.id.btn_hangup);
		pickupButton = (ImageButton) v.findViewById(R.id.btn_pickup);
		arrowLeft = (ImageView) v.findViewById(R.id.arrow_left);
		arrowRight = (ImageView) v.findViewById(R.id.arrow_right);

		// The hint view and swipe threshold are needed only in swipe mode. In that mode no click
		// listeners are set on the buttons.
		if (keyguardLocked) {
			hintText = (TextView) v.findViewById(R.id.hint);
			v.setOnTouchListener(touchListener);

			swipeThreshold = getResources().getDimensionPixelSize(
					R.dimen.activity_margin_medium);
		} else {
			// add listener
			hangupButton.setOnClickListener(this);
			pickupButton.setOnClickListener(this);
		}

		// Either arrow may be absent from the inflated layout, hence the null checks.
		if (arrowLeft != null)
			arrowLeft.setImageDrawable(ResourceHelper.createIconButtonDrawable(
					getActivity(),
					(int) getResources().getDimension(
							R.dimen.avatar_size_large_in_profile),
					(int) getResources()
							.getDimension(R.dimen.avatar_size_small))
					.setIcon(7));
		if (arrowRight != null)
			arrowRight.setImageDrawable(ResourceHelper
					.createIconButtonDrawable(
							getActivity(),
							(int) getResources().getDimension(
									R.dimen.avatar_size_large_in_profile),
							(int) getResources().getDimension(
									R.dimen.avatar_size_small)));
		// load avatar
		loadAvatar((AvatarView) v.findViewById(R.id.avatar));

		return v;
	}

	public static IncomingCallFragment newInstance(InstantRequest request) {
		IncomingCallFragment f = new IncomingCallFragment();
		Bundle b = new Bundle();
		b.putParcelable("X_REQUEST", request);
		f.setArguments(b);
		return f;
	}

	private void loadAvatar(AvatarView avatarView) {
		avatarView.setAvatar(request.getCaller());
		String avatarUrl = request.getCaller().getAvatar();
		DisplayImageOptions imageOptions = ViewUtils.getFadeDisplayOptions();
		if (URLUtil.isNetworkUrl(avatarUrl)) {
			ImageLoader.getInstance().displayImage(avatarUrl,
					avatarView, imageOptions);
		}
	}

	private final View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			final InstantCallDoctorActivity activity = (InstantCallDoctorActivity) getActivity();

			// Returning false here leaves the touch unhandled.
			if (!keyguardLocked || actionTriggered)
				return false;

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// check whether draggedView should be hangupBtn or pickupBtn
				touchLastX = (int) event.getX();
				int touchRawX = (int) event.getRawX();
				int touchY = (int) event.getRawY();
				// Bounds are computed lazily, since screen positions are known only after layout.
				if (hangupBounds == null)
					computeBounds();

				// A down event outside both buttons returns false, so under Android touch dispatch
				// the rest of that gesture is not delivered to this listener.
				if (hangupBounds.contains(touchRawX, touchY)) {
					draggedView = hangupButton;
					hintText.setText(R.string.hint_hang_up);
					arrowLeft.setVisibility(View.VISIBLE);
				} else if (pickupBounds.contains(touchRawX, touchY)) {
					draggedView = pickupButton;
					hintText.setText(R.string.hint_pick_up);
					arrowRight.setVisibility(View.VISIBLE);
				} else {
					draggedView = null;
					return false;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// delta is positive when the finger moves left. For example, last x 300 and
				// current x 280 give delta 20, which grows the hang-up right margin by 20 and
				// moves the button left.
				int delta = touchLastX - (int) event.getX();
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) draggedView
						.getLayoutParams();
				if (draggedView == hangupButton) {
					// increase right margin based on delta
					params.rightMargin += delta;
					// Clamping keeps the button from moving past its resting spot. The reject
					// fires when the button's left edge, as of the last layout pass, reaches
					// swipeThreshold.
					if (params.rightMargin < hangupMinMargin)
						params.rightMargin = hangupMinMargin;
					else if (hangupButton.getLeft() <= swipeThreshold) {
						activity.removeRequest(request);
						actionTriggered = true;
						return false;
					}

				} else {
					// decrease left margin based on delta
					params.leftMargin -= delta;
					if (params.leftMargin < pickupMinMargin)
						params.leftMargin = pickupMinMargin;
					else if ((pickupButton.getRight() + swipeThreshold) >= screenWidth) {
						activity.connectToRequest(request);
						actionTriggered = true;
						return false;
					}
				}
				draggedView.requestLayout();

				touchLastX = (int) event.getX();
				break;
			// Release or cancel clears the hint and arrows and snaps the dragged button back to
			// its resting margin.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				hintText.setText(null);
				arrowLeft.setVisibility(View.GONE);
				arrowRight.setVisibility(View.GONE);

				params = (RelativeLayout.LayoutParams) draggedView
						.getLayoutParams();
				if (draggedView == hangupButton)
					params.rightMargin = hangupMinMargin;
				else
					params.leftMargin = pickupMinMargin;
				draggedView.requestLayout();
				draggedView = null;
				break;
			}
			return true;
		}
	};
}
