/*
 * Runs a three-step feedback dialog for a past appointment: a rating step, an optional comments
 * step, and a thank-you step. onCreate reads the Request from the "X_APPOINTMENT" argument written
 * by newInstance, so the dialog must be built through newInstance. onCreateView fills the doctor's
 * avatar and a formatted date/time message, then opens the rating step. Button presses from the
 * base dialog go to onClick, which sends the score and the comments in separate submitFeedback
 * calls and moves between steps through showStep, which alone switches the visible container and
 * buttons.
 */
package com.velnevio.ringmd.screens.instantcall;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.api.RequestService2;
import app.util.AnalyticsTracker;
import app.util.DateTimeUtils;
import app.util.HtmlUtils;
import app.util.ViewUtils;

import com.velnevio.ringmd.customview.AvatarView;
import com.velnevio.ringmd.customview.NPSView;
import com.velnevio.ringmd.datamodel.model.Request;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseRingDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Dialog for collecting review information from past appointment
 */
public class FeedbackDialogFragment extends BaseRingDialog implements
		BaseRingDialog.ButtonClickListener {

	/**
	 * Step ids select which container and buttons showStep shows. currentStep starts at -1, so the
	 * first showStep(STEP_START) call is not skipped by the same-step guard.
	 */
	private static final int STEP_START = 0;
	private static final int STEP_COMMENTS = 1;
	private static final int STEP_THANKS = 2;

	private int currentStep = -1;

	private View ratingContainer;
	private View commentsContainer;
	private View thanksContainer;

	private AvatarView avatarView;
	private TextView descriptionText;
	private NPSView npsView;
	private EditText commentsInput;
	private Request request;

	@Override
	protected boolean isMaxWidth() {
		return true;
	}

	private String getPageName() {
		return "Feedback page";
	}

	/**
	 * Returns early when the step is unchanged, so repeated calls do not post extra scroll
	 * runnables or reset button visibility.
	 */
	private void showStep(int step) {
		if (currentStep == step)
			return;

		currentStep = step;
		switch (step) {
		case STEP_START:
			ratingContainer.setVisibility(View.VISIBLE);
			commentsContainer.setVisibility(View.INVISIBLE);
			thanksContainer.setVisibility(View.INVISIBLE);
			showTitle(true);
			showPositiveButton(true);
			showNegativeButton(true);
			showNeutralButton(false);
			// Posted so the scroll runs after layout, when the content height is known; scrolling
			// to the bottom brings the rating control into view.
			mContentView.post(new Runnable() {
				
				@Override
				public void run() {
					mContentView.fullScroll(View.FOCUS_DOWN);					
				}
			});
			break;
		case STEP_COMMENTS:
			ratingContainer.setVisibility(View.INVISIBLE);
			commentsContainer.setVisibility(View.VISIBLE);
			thanksContainer.setVisibility(View.INVISIBLE);
			showTitle(true);
			showPositiveButton(true);
			showNegativeButton(true);
			showNeutralButton(false);
			break;
		case STEP_THANKS:
			ratingContainer.setVisibility(View.INVISIBLE);
			commentsContainer.setVisibility(View.INVISIBLE);
			thanksContainer.setVisibility(View.VISIBLE);
			showTitle(false);
			showPositiveButton(false);
			showNegativeButton(false);
			showNeutralButton(true);
			
			// On the thank-you step the content scrolls to the top, then a listener that consumes
			// every touch is installed, so the content stays fixed; this class never removes that
			// listener.
			mContentView.post(new Runnable() {
				
				@Override
				public void run() {
					mContentView.fullScroll(View.FOCUS_UP);	
					mContentView.setOnTouchListener(new View.OnTouchListener() {
						
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// consume touches so the content no longer scrolls
							return true;
						}
					});
				}
			});		
			break;
		}
	}

	/**
	 * The positive button's action depends on currentStep. The negative button skips from comments
	 * to thanks and dismisses the dialog on any other step.
	 */
	@Override
	public void onClick(DialogFragment dialog, int which) {
		switch (which) {
		case AlertDialog.BUTTON_POSITIVE:
			switch (currentStep) {
			case STEP_START:
				// for start, send rating
				int score = npsView.getSelectedScore();
				// A negative score means no rating is selected; the dialog stays on the rating
				// step and shows a toast.
				if (score < 0) {
					// require user give ratings
					Toast.makeText(getContext(), R.string.feedback_required_rating, Toast.LENGTH_SHORT).show();
				} else {
					AnalyticsTracker.logButtonClick("Leave feedback", getPageName());
					// The score is sent alone with null comments. The comments are sent later with
					// score -1, so each call carries only one of the two.
					RequestService2.submitFeedback(request.getRequestId(), score, null, null);
					showStep(STEP_COMMENTS);
				}
				break;
			case STEP_COMMENTS:
				// submit comments if any
				String comments = commentsInput.getText().toString();
				// Empty comments send nothing, but the dialog still advances to the thank-you
				// step.
				if (!TextUtils.isEmpty(comments))
					RequestService2.submitFeedback(request.getRequestId(), -1, comments, null);

				showStep(STEP_THANKS);
				break;
			}
			break;
		case AlertDialog.BUTTON_NEGATIVE:
			if (currentStep == STEP_COMMENTS)
				showStep(STEP_THANKS);
			else
				dismissAllowingStateLoss();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This key must match the one newInstance writes; getArguments() is expected to be set.
		request = getArguments().getParcelable("X_APPOINTMENT");
		
		HashMap<String, String> map = AnalyticsTracker.newParamMap();
        map.put("Page name", getPageName());
        AnalyticsTracker.logEventWithParams("View page", map);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Title, style, buttons and content view are set before super.onCreateView runs near the
		// end, and the view that call returns is the one this method hands back.
		setTitle(R.string.feedback_dialog_title);
		setStyle(1);
		View v = inflater.inflate(R.layout.dialog_feedback, container, false);
		setPositiveButton(R.string.feedback_dialog_positive_btn, this, false);
		setNegativeButton(R.string.feedback_dialog_negative_btn, this, false);
		setNeutralButton(R.string.close, this, true);
		setView(v);
		
		ratingContainer=v.findViewById(R.id.rating_container);
		commentsContainer=v.findViewById(R.id.comments_container);
		thanksContainer=v.findViewById(R.id.thanks_container);

		// properties
		User doctor = request.getRequest().getUser();

		avatarView = (AvatarView) v.findViewById(R.id.avatar);
		avatarView.setAvatar(doctor);
		// get avatar
		if (URLUtil.isNetworkUrl(doctor.getAvatar())) {
			com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions = ViewUtils
					.getFadeDisplayOptions();
			com.nostra13.universalimageloader.core.ImageLoader.getInstance()
					.displayImage(doctor.getAvatar(), avatarView,
							imageOptions);
		}

		// set up message
		SimpleDateFormat isoDateFormat = DateTimeUtils.getIsoDateTimeFormat();
		SimpleDateFormat displayDateFormat = DateTimeUtils
				.getDayMonthYearFormat();
		SimpleDateFormat displayTimeFormat = DateTimeUtils.getTimeFormat();
		String dateStr = request.getDisplayTime();
		String timeStr = "";
		// Converts the ISO display time into separate date and time strings. If parsing fails,
		// both become empty, so the message is still built, just with blank date and time.
		try {
			Date date = isoDateFormat.parse(dateStr);
			dateStr = displayDateFormat.format(date);
			timeStr = displayTimeFormat.format(date);
		} catch (Exception ex) {
			ex.printStackTrace();
			dateStr = "";
			timeStr = "";
		}

		// The message format takes doctor name, date and time; the "&appname;" token is replaced
		// with the app name before the HTML is converted to spans.
		String message = getString(R.string.feedback_dialog_message,
				doctor.getName(), dateStr, timeStr).replace("&appname;",
				getString(R.string.app_name));
		descriptionText = (TextView) v.findViewById(R.id.description_txt);			
		descriptionText.setText(HtmlUtils.htmlToSpanned(message));

		npsView = (NPSView) v.findViewById(R.id.nps_view);

		commentsInput = (EditText) v.findViewById(R.id.comments_edt);

		View view = super.onCreateView(inflater, container, savedInstanceState);

		// Called only after every view field is bound, because showStep touches the containers and
		// mContentView.
		showStep(STEP_START);

		return view;
	}

	/**
	 * Drops view references so they do not outlive the view; request is kept for the fragment's
	 * lifetime.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ratingContainer=null;
		commentsContainer=null;
		thanksContainer=null;

		avatarView = null;
		descriptionText = null;
		npsView = null;
		commentsInput = null;
	}

	public static FeedbackDialogFragment newInstance(Request request) {
		FeedbackDialogFragment f = new FeedbackDialogFragment();

		Bundle b = new Bundle();
		b.putParcelable("X_APPOINTMENT", request);
		f.setArguments(b);

		return f;
	}

}
