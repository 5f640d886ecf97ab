/*
 * An editor for a patient's personal notes. When the view is created it fetches the stored notes
 * for the patient id in the arguments and turns their HTML into styled text in the EditText, and
 * on every pause it writes the editor's text back. One notesCallback handles both the fetch and
 * the save answers and sets notesLoaded, which gates saving so an editor that never received the
 * stored notes does not send its text. The close icon calls showNotesFragment on the hosting
 * VideoCallActivity.
 */
package com.velnevio.ringmd.screens.conversation;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import app.api.PatientRepository;
import app.api.RequestCallback;
import app.util.AnalyticsTracker;
import app.util.HtmlUtils;
import app.util.ViewUtils;

import com.velnevio.ringmd.customview.RingIconDrawable;
import com.velnevio.ringmd.datamodel.model.PatientNotes;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseFragment;

public class PersonalNotesFragment extends BaseFragment implements View.OnClickListener {

  private EditText notesEdit;
  private long patientId;
  /**
   * Set by the first successful response and never cleared. It stays false after a failed fetch,
   * so edits made in that session are not sent.
   */
  private boolean notesLoaded;

  private final RequestCallback<PatientNotes> notesCallback = new RequestCallback<PatientNotes>() {
    @Override public void onSuccess(PatientNotes note, boolean isRequestFinish) {
      // Set before the showing check, so a fetch that finishes while the fragment is off screen
      // still allows saving on the next pause.
      notesLoaded = true;
      if (stillShowing()) {
        // Existing text is kept when the note is null or empty. The editor is enabled either way,
        // and after a failure too.
        if (note != null && !TextUtils.isEmpty(note.getContent())) {
          notesEdit.setText(HtmlUtils.htmlToSpannedWithListTags(note.getContent(), true));
        }
        notesEdit.setEnabled(true);
      }
    }

    @Override public void onFailure(String error) {
      if (stillShowing()) {
        Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
        notesEdit.setEnabled(true);
      }
    }
  };

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Defaults to -1 when the argument is missing, which onCreateView treats as no patient.
    patientId = getArguments().getLong("X_PATIENT", -1);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.personal_notes_fragment, container, false);

    notesEdit = (EditText) view.findViewById(R.id.personal_notes);
    ImageView close = (ImageView) view.findViewById(R.id.close);
    close.setImageDrawable(new RingIconDrawable(getActivity())
        .setIcon(2)
        .setIconColor(Color.BLACK));
    close.setOnClickListener(this);

    // An id of zero or less skips the fetch and runs the close action at once.
    if (patientId > 0) {
      PatientRepository.fetchPatientNotes(patientId, notesCallback);
    } else {
      close.callOnClick();
    }

    return view;
  }

  /**
   * Runs on every pause, including after a close tap. The note is written back only once the
   * stored notes have loaded successfully. It reuses
   * notesCallback, so the saved note's content is written back into the editor while the fragment
   * still shows.
   */
  @Override public void onPause() {
    super.onPause();
    if (notesLoaded) {
      PatientRepository
          .createPatientNote(patientId, notesEdit.getText().toString(), notesCallback);
    }
    // Logged on every pause, whether or not a save was sent.
    AnalyticsTracker.logEventWithParams(
        "Insert notes",
        AnalyticsTracker.newParamMap());
    ViewUtils.hideKeyboard(notesEdit, getActivity());
  }

  public static PersonalNotesFragment newInstance(long patientId) {
    PersonalNotesFragment fragment = new PersonalNotesFragment();
    Bundle args = new Bundle();
    args.putLong("X_PATIENT", patientId);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * The hosting activity is cast to VideoCallActivity, so the close action works only inside that
   * activity.
   */
  @Override public void onClick(View v) {
    ((VideoCallActivity) getActivity()).showNotesFragment();
  }
}
