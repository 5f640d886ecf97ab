/*
 * Edits a diagnosis made of an ICD entry chosen from server search suggestions and a free-text
 * consultation summary, both prefilled from the arguments that newInstance sets. Each edit to the
 * ICD field clears the suggestions. Unless the text already matches a label from the last search,
 * the edit starts a search, and its results refill the dropdown only if their term still equals
 * the field text. ICD text counts as valid when it is empty or matches a label in lastResults,
 * ignoring case; validateIcd and getIcdText both apply this rule, on trimmed text.
 */
package com.velnevio.ringmd.screens.callrequest;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.api.RequestCallback;
import app.api.SearchRequests;

import app.util.FormValidator;
import app.util.ViewUtils;

import com.velnevio.ringmd.datamodel.model.ICD;
import com.velnevio.ringmd.datamodel.model.SearchResults;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class IcdSearchFragment extends BaseFragment implements View.OnFocusChangeListener, TextWatcher {

    private AutoCompleteTextView icdInput;
    private EditText summaryInput;
    private ProgressBar loadingIndicator;
    /**
     * Dropdown source; it starts empty and is refilled from each accepted search result.
     */
    private IcdSuggestionAdapter suggestionAdapter;
    /**
     * The latest result whose term matched the field text, and the only data matchesKnownIcd
     * checks; before any search returns, only empty text is valid.
     */
    private SearchResults<ICD> lastResults;

    public IcdSearchFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View mainView = inflater.inflate(R.layout.doctor_diagnosis_fragment, container, false);

        getActivity().setTitle(R.string.diagnosis_title);

        icdInput = (AutoCompleteTextView) mainView.findViewById(R.id.icd_input);
        // The adapter is given icdInput so that touching a suggestion row can hide that field's
        // keyboard.
        suggestionAdapter = new IcdSuggestionAdapter(getActivity(), new ArrayList<String>(), icdInput);
        icdInput.addTextChangedListener(this);
        icdInput.setOnFocusChangeListener(this);
        icdInput.setAdapter(suggestionAdapter);
        loadingIndicator = (ProgressBar) mainView.findViewById(R.id.loading_indicator);

        summaryInput = (EditText) mainView.findViewById(R.id.consultation_input);

        String icd = getArguments().getString("X_ICD");
        String summary = getArguments().getString("X_SUMMARY");
        // The watcher was added before this setText, so a prefilled ICD fires afterTextChanged and
        // starts a search at once; summaryInput is already assigned, so validateIcd does not bail
        // out.
        icdInput.setText(icd == null? "" : icd);
        summaryInput.setText(summary == null? "" : summary);

        return mainView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        icdInput = null;
        summaryInput = null;
        loadingIndicator = null;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        // Suggestions are cleared on every edit so that labels from the previous text are not
        // offered for the new text.
        suggestionAdapter.clear();

        // validateIcd also sets or clears the field error. Empty text passes it, so clearing the
        // field hides the spinner without searching, and text equal to a known label, in any case,
        // starts no new search.
        if(validateIcd()) {
            loadingIndicator.setVisibility(View.GONE);
        } else if(s.length() > 0) {
            loadingIndicator.setVisibility(View.VISIBLE);
            SearchRequests.searchICDs(s.toString(), resultsCallback);
        } else {
            loadingIndicator.setVisibility(View.GONE);
        }

        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focus changes that arrive after the activity is gone or finishing are ignored.
        if(getActivity() == null || getActivity().isFinishing())
            return;

        if(v == icdInput && hasFocus) {
            // The dropdown is opened from a posted runnable, which runs after the current focus
            // handling returns.
            v.post(new Runnable() {

                @Override
                public void run() {
                    ((AutoCompleteTextView) v).showDropDown();
                }
            });
        }
    }

    /**
     * Returns null when the views are gone, or when the trimmed text is non-empty and matches no
     * label from the last search; otherwise it returns the trimmed text, which may be empty.
     */
    public String getIcdText() {
        if(icdInput == null) {
            return null;
        }

        String text = icdInput.getText().toString().trim();
        if(!text.isEmpty() && !matchesKnownIcd(text)) {
            return null;
        }

        return text;
    }

    public String getSummaryText() {
        if(summaryInput == null) {
            return null;
        }

        return summaryInput.getText().toString();
    }

    /**
     * Needs both views and returns false if either is gone; as a side effect it marks or clears
     * the error on icdInput.
     */
    public boolean validateIcd() {
        if(icdInput == null || summaryInput == null) {
            return false;
        }

        boolean valid = true;

        String text = icdInput.getText().toString().trim();
        if(!text.isEmpty() && !matchesKnownIcd(text)) {
            valid = false;
        }

        if(valid) {
            FormValidator.clearError(icdInput);
        } else {
            FormValidator.setFieldError(icdInput, -1, false);
        }

        return valid;
    }

    public static IcdSearchFragment newInstance(String icd, String consultSummary) {
        IcdSearchFragment fragment = new IcdSearchFragment();
        Bundle args = new Bundle();
        args.putString("X_ICD", icd);
        args.putString("X_SUMMARY", consultSummary);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Exact label match ignoring case against lastResults; false when no search result has been
     * accepted yet.
     */
    private boolean matchesKnownIcd(String text) {
        if(lastResults != null) {
            for(ICD icd : lastResults.getResults()) {
                if(icd.getLabel().equalsIgnoreCase(text)) {
                    return true;
                }
            }
        }

        return false;
    }

    private final RequestCallback<SearchResults<ICD>> resultsCallback = new RequestCallback<SearchResults<ICD>>() {

        @Override
        public void onSuccess(SearchResults<ICD> result, boolean isRequestFinish) {

            // Responses for an older term are dropped: result.getTerm() must equal the current
            // untrimmed field text exactly, so only the search for the text now typed fills the
            // dropdown.
            if(stillShowing() && result.getTerm().equals(icdInput.getText().toString())) {
                lastResults = result;
                getActivity().invalidateOptionsMenu();

                suggestionAdapter.clear();
                for(ICD res : result.getResults()) {
                    suggestionAdapter.add(res.getLabel());
                }

                if(matchesKnownIcd(icdInput.getText().toString())) {
                    FormValidator.clearError(icdInput);
                } else {
                    FormValidator.setFieldError(icdInput, -1, false);
                    // Filtering with a null constraint keeps every new label, and passing icdInput
                    // as the listener lets it show the dropdown with them.
                    suggestionAdapter.getFilter().filter(null, icdInput);
                }

                // The spinner stays visible until the call marked as the last one for this
                // request.
                if(isRequestFinish) {
                    loadingIndicator.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onFailure(String error) {

            if(stillShowing()) {
                loadingIndicator.setVisibility(View.GONE);
                showErrorDialog(getString(R.string.prompt_error), error, false);
            }
        }
    };

    /**
     * Static, so it holds no reference to the fragment; touching any row hides the keyboard of
     * inputView.
     */
    private static class IcdSuggestionAdapter extends ArrayAdapter<String> {

        private final LayoutInflater inflater;
        private final AutoCompleteTextView inputView;

        IcdSuggestionAdapter(Context context, List<String> data, AutoCompleteTextView inputView) {
            super(context, R.layout.simple_autocompletetext_row, data);
            this.inflater = LayoutInflater.from(context);
            this.inputView = inputView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.simple_autocompletetext_row, parent, false);
            }
            TextView row = (TextView) convertView.findViewById(android.R.id.text1);
            row.setText(getItem(position));
            convertView.setOnTouchListener(touchListener);
            return convertView;
        }

        final View.OnTouchListener touchListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    ViewUtils.hideKeyboard(inputView, getContext());
                }
                // Returning false leaves the touch unconsumed, so the dropdown's own item
                // selection still runs.
                return false;
            }
        };
    }
}
