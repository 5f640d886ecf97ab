/*
 * Edits a private note about the user whose id comes in the "X_USER_ID" extra. Each onResume shows
 * loading and fetches the note. loadCallback fills the editor and records the trimmed text in
 * noteContent as the saved baseline. Save and the home button compare the trimmed editor text with
 * that baseline through HtmlUtils.equalsIgnoreCaseOrBothEmpty. Save posts only a changed note, and
 * home asks before discarding. Both callbacks check isActive before touching views, and onDestroy
 * clears noteInput.
 */
package com.velnevio.ringmd.screens.patientprofile;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.api.PatientRepository;
import app.api.RequestCallback;
import app.util.AnalyticsTracker;
import app.util.HtmlUtils;

import com.velnevio.ringmd.datamodel.model.PatientNotes;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.base.BaseRingDialog;

public class AddPrivateNoteActivity extends BaseActivity {
	/**
	 * Stays -1 when the extra is missing, which onCreate treats as not found.
	 */
	private long user_id;
	private EditText noteInput;
	/**
	 * Trimmed text last loaded from the server, after HTML conversion. Edits are measured against
	 * it.
	 */
	private String noteContent;

	private final RequestCallback<PatientNotes> loadCallback = new RequestCallback<PatientNotes>() {
		@Override
		public void onSuccess(PatientNotes response, boolean isRequestFinish) {
			// Replaces the editor only when the server content is non-empty and the editor still
			// equals the baseline. For example, with baseline "a" and the user having typed "ab"
			// before the fetch returned, the result is ignored and the typing is kept.
			if (isActive()) {
				if (response != null && !TextUtils.isEmpty(response.getContent())
						&& HtmlUtils.equalsIgnoreCaseOrBothEmpty(noteInput.getText().toString().trim(), noteContent)) {
					noteInput.setText(HtmlUtils.htmlToSpannedWithListTags(response.getContent(), true));
					// The baseline is re-read from the editor so it holds the rendered text, not
					// the raw HTML, matching what later comparisons read.
					noteContent = noteInput.getText().toString().trim();
				}

				// Runs whether or not the text was replaced, so the loading state always ends on
				// success.
				endLoading();
			}
		}

		@Override
		public void onFailure(String error) {
			if (isActive() && noteInput != null) {
				Toast.makeText(AddPrivateNoteActivity.this, error, Toast.LENGTH_LONG).show();
				endLoading();
			}
		}
	};

	private final RequestCallback<PatientNotes> saveCallback = new RequestCallback<PatientNotes>() {
		@Override
		public void onSuccess(PatientNotes response, boolean isRequestFinish) {
			// Only a non-null response closes the screen with a success toast. A null one just
			// ends loading and keeps the editor open.
			if (isActive()) {
				if (response != null) {
					Toast.makeText(AddPrivateNoteActivity.this, getString(R.string.notes_updated_successfully), Toast.LENGTH_SHORT).show();
					finish();
				}

				endLoading();
			}
		}

		@Override
		public void onFailure(String error) {
			if (isActive() && noteInput != null) {
				Toast.makeText(AddPrivateNoteActivity.this, error, Toast.LENGTH_LONG).show();
				endLoading();
			}
		}
	};

	/**
	 * Refreshes the options menu and hides the loading indicator together after each request.
	 */
	private void endLoading() {
		invalidateOptionsMenu();
		hideLoading();
	}

	/**
	 * Unchanged text closes the screen with no request. For example, baseline "Note" and editor
	 * "note " trim to "note", which compares equal ignoring case, so the screen just finishes.
	 */
	private void saveNote() {
		String content = noteInput.getText().toString().trim();
		if (!HtmlUtils.equalsIgnoreCaseOrBothEmpty(content, noteContent)) {
			showProgress();
			AnalyticsTracker.logEventWithParams("Insert notes", AnalyticsTracker.newParamMap());
			PatientRepository.createPatientNote(user_id, content, saveCallback);
		} else {
			finish();
		}
	}

	@Override
	protected boolean shouldResumeCall() {
		return false;
	}

	/**
	 * Discard dismisses the dialog and finishes the activity. Cancel only dismisses it, so the
	 * edits stay.
	 */
	private void confirmDiscard() {
		BaseRingDialog dialog = new BaseRingDialog();
		dialog.setCancelable(false);
		dialog.setStyle(BaseRingDialog.STYLE_NO_TITLE);
		dialog.setMessage(R.string.discard_changes_confirm);
		dialog.setPositiveButton(R.string.discard, new BaseRingDialog.ButtonClickListener() {
			@Override
			public void onClick(DialogFragment dialog, int which) {
				dialog.dismissAllowingStateLoss();
				finish();
			}
		}, true);
		dialog.setNegativeButton(R.string.cancel, new BaseRingDialog.ButtonClickListener() {
			@Override
			public void onClick(DialogFragment dialog, int which) {
				dialog.dismissAllowingStateLoss();
			}
		}, true);
		dialog.showAllowingStateLoss(getSupportFragmentManager(), "BaseRingDialog_confirm_dialog");
	}

	private void showProgress() {
		showLoading();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		user_id = getIntent().getLongExtra("X_USER_ID", -1);

		if (user_id == -1) {
			showErrorDialog(null, getString(R.string.not_found), true);
			finish();
		}

		setContentView(R.layout.add_private_note_activity);

		setTitle(R.string.private_note);
		noteInput = (EditText) findViewById(R.id.note);
		View saveBtn = findViewById(R.id.save);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveNote();
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared here, so a failure callback arriving after destroy finds null and skips its
		// toast.
		noteInput = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			String content = noteInput.getText().toString().trim();
			if (!HtmlUtils.equalsIgnoreCaseOrBothEmpty(content, noteContent)) {  //not saved
				confirmDiscard();
			} else {
				finish();
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refetching on each resume replaces the text only while it has no unsaved edits and the
		// server returns non-empty content.
		showProgress();
		PatientRepository.fetchPatientNotes(user_id, loadCallback);
	}
}
