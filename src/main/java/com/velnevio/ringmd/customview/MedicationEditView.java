/*
 * A FrameLayout form for one medication entry: the name field has server-backed suggestions, and
 * there are fields for amount, units, dose form, route, dose frequency tokens, quantity and notes.
 * Typing a name clears the suggestions and, unless the form already validates, starts a search.
 * Its callback keeps only results for the current text, and those become currentResults, which
 * both isInputValid and getMedication use to match the typed name. Units, dose form and route
 * fields open a spinner on click, and the picked entry is written back into the field.
 * setMedication fills the form from a model, and getMedication builds a new model from the fields.
 */
package com.velnevio.ringmd.customview;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.api.RequestCallback;
import app.api.SearchRequests;
import app.util.FormValidator;
import app.util.ViewUtils;
import app.util.ResourceHelper;

import com.velnevio.ringmd.customview.dosefrequency.DoseFrequencyInputView;
import com.tokenautocomplete.TokenCompleteTextView;
import com.velnevio.ringmd.datamodel.model.Medication;
import com.velnevio.ringmd.datamodel.model.SearchResults;
import com.velnevio.ringmd.evideodoc.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MedicationEditView extends FrameLayout implements View.OnClickListener {
	/**
	 * Copied from the model in setMedication, put back on the model by getMedication, and reset to
	 * 0 by clear.
	 */
	private long medicationId;
	/**
	 * Supplied by setDivider and may be null; it is removed together with this view when the
	 * remove button is clicked.
	 */
	private View   divider;
	private EditText  amountInput;
	private EditText  doseFormInput;
	private EditText  doseFormSpecify;
	private EditText  quantityInput;
	private EditText  routeInput;
	private EditText  routeSpecify;
	private EditText  unitsInput;
	private AutoCompleteTextView medicationInput;
	private ProgressBar progressBar;
	private DoseFrequencyInputView doseFrequencyInput;
	private EditText notesInput;
	private Spinner unitsSpinner;
	private Spinner doseFormsSpinner;
	private Spinner routeSpinner;
	/**
	 * Set by selectCurrentValue when a field holds text missing from its list; the item listener
	 * swallows one event from this spinner and then resets it to null.
	 */
	private Spinner initialSelectionSpinner;

	/**
	 * Null until the first search response whose term equals the field text; a name is only
	 * accepted if it equals one of these results, ignoring case.
	 */
	private SearchResults<Medication.Medicine> currentResults;
	private MedicineAdapter medicineAdapter;

	/**
	 * Loaded once in init and also used to build the spinner adapters, so a spinner position
	 * indexes the same entry here; for doses and routes the last entry acts as the free-text
	 * option.
	 */
	private String[] units;
	private String[] doses;
	private String[] routes;

	private final TextWatcher medicationTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Emptied on every edit, so suggestions for an older term are not offered while a new
			// search runs.
			medicineAdapter.clear();
			// A name that already matches currentResults, with the rest of the form valid, needs
			// no new search; otherwise any non-empty text starts one and shows the progress bar.
			if(isInputValid()) {
				progressBar.setVisibility(GONE);
			} else if(s.length() > 0) {
				progressBar.setVisibility(VISIBLE);
				SearchRequests.searchMedicines(s.toString(), mGetMedicineCallback);
			} else {
				progressBar.setVisibility(GONE);
			}
			isInputValid();
		}
	};

	private final RequestCallback<SearchResults<Medication.Medicine>> mGetMedicineCallback = new RequestCallback<SearchResults<Medication.Medicine>>() {
		@Override
		public void onFailure(String errorMsg) {
			// Only the progress bar changes; the adapter stays empty, because the watcher cleared
			// it, and currentResults keeps its earlier value.
			progressBar.setVisibility(GONE);
		}

		@Override
		public void onSuccess(SearchResults<Medication.Medicine> results, boolean isRequestFinish) {
			// Ignore results for a term that no longer matches the input
			String term = medicationInput.getText().toString();
			// The comparison is exact and case-sensitive; for example, if the field reads "aspi"
			// when the response for "asp" arrives, that response is dropped.
			if(results.getTerm().equals(term) && getContext() != null) {
				currentResults = results;
				// Runs after currentResults is replaced, so a typed name that matches a returned
				// medicine now passes and its error is cleared.
				isInputValid();
				medicineAdapter.clear();
				medicineAdapter.addAll(results.getResults());
				// With a null constraint the filter keeps every item, and passing the input as the
				// filter listener makes it refresh its dropdown with the new list.
				medicineAdapter.getFilter().filter(null, medicationInput);
				// When more results may follow, the bar stays visible; each later response
				// replaces the list again.
				if(isRequestFinish) {
					progressBar.setVisibility(GONE);
				}
			}
		}
	};

	public MedicationEditView(Context context) {
		super(context);
		init(context);
	}

	public MedicationEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MedicationEditView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	/**
	 * Every field is assigned here, so all public methods rely on this having run; spinner
	 * adapters are not built here but on the first click of each picker field.
	 */
	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.medication_edit_layout, this);

		Resources res = context.getResources();
		ImageButton removeBtn = (ImageButton) findViewById(R.id.remove_btn);
		removeBtn.setImageDrawable(new RingIconDrawable(context).setIcon(2).setIconColor(ResourceHelper.getColorCompat(res, R.color.dialog_msg_default)));
		removeBtn.setOnClickListener(this);
		progressBar = (ProgressBar) findViewById(R.id.loading_indicator);
		medicationInput = (AutoCompleteTextView) findViewById(R.id.medication_input);
		medicationInput.addTextChangedListener(medicationTextWatcher);
		List<Medication.Medicine> medicines = new ArrayList<>();
		medicineAdapter = new MedicineAdapter(context, medicines, medicationInput);
		medicationInput.setAdapter(medicineAdapter);

		// Shared by amount, quantity, units, dose form, route and dose frequency, so error markers
		// update as the user edits any of them.
		final TextWatcher watcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				isInputValid();
			}
		};

		final AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The first selection event after an adapter is set keeps a value missing from the list.
				if(parent == initialSelectionSpinner) {
					initialSelectionSpinner = null;
					return;
				}
				String value;
				// The spinner id picks the array whose adapter that spinner uses, so position is a
				// valid index into it.
				switch (parent.getId()) {
					case R.id.units_spinner:
						value = units[position];
						unitsInput.setText(value);
						break;
					case R.id.dose_forms_spinner:
						value = doses[position];
						doseFormInput.setText(value);
						// For example, with five dose forms, position 4 shows the specify field
						// and any other position hides it; its text is kept either way.
						if(position == doses.length - 1) {
							doseFormSpecify.setVisibility(VISIBLE);
						} else {
							doseFormSpecify.setVisibility(GONE);
						}
						break;
					case R.id.route_of_admin_spinner:
						value = routes[position];
						routeInput.setText(value);
						if(position == routes.length - 1) {
							routeSpecify.setVisibility(VISIBLE);
						} else {
							routeSpecify.setVisibility(GONE);
						}
						break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		};


		quantityInput = (EditText) findViewById(R.id.quantity_input);
		quantityInput.addTextChangedListener(watcher);
		amountInput = (EditText) findViewById(R.id.amount_input);
		amountInput.addTextChangedListener(watcher);
		unitsInput = (EditText) findViewById(R.id.units_input);
		unitsInput.setOnClickListener(this);
		unitsInput.addTextChangedListener(watcher);
		units = res.getStringArray(R.array.units_array);
		unitsSpinner = (Spinner) findViewById(R.id.units_spinner);
		unitsSpinner.setOnItemSelectedListener(itemSelectedListener);

		doseFormInput = (EditText) findViewById(R.id.dose_forms_input);
		doseFormInput.setOnClickListener(this);
		doseFormInput.addTextChangedListener(watcher);
		doses = res.getStringArray(R.array.dose_forms_array);
		doseFormsSpinner = (Spinner) findViewById(R.id.dose_forms_spinner);
		doseFormsSpinner.setOnItemSelectedListener(itemSelectedListener);
		doseFormSpecify = (EditText) findViewById(R.id.dose_forms_specify);

		routeInput = (EditText) findViewById(R.id.route_of_admin_input);
		routeInput.setOnClickListener(this);
		routeInput.addTextChangedListener(watcher);
		routes = res.getStringArray(R.array.route_of_admin_array);
		routeSpinner = (Spinner) findViewById(R.id.route_of_admin_spinner);
		routeSpinner.setOnItemSelectedListener(itemSelectedListener);
		routeSpecify = (EditText) findViewById(R.id.route_of_admin_specify);

		doseFrequencyInput = (DoseFrequencyInputView) findViewById(R.id.dose_frequency);
		// Clicking a token deletes it, tokens are never collapsed, and suggestions from the
		// frequency array appear after one typed character.
		doseFrequencyInput.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
		doseFrequencyInput.allowCollapse(false);
		doseFrequencyInput.setThreshold(1);
		doseFrequencyInput.addTextChangedListener(watcher);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.dose_frequency_array, R.layout.simple_text_row);
		doseFrequencyInput.setAdapter(adapter);

		notesInput = (EditText) findViewById(R.id.notes_input);
	}

	// True if value matches none of the entries before the last one of the array
	private boolean isOther(String[] array, String value) {
		boolean isOther = true;
		// The loop stops before the last index, so the last entry itself, an empty string and any
		// unlisted text all count as other; with {"A","B","C"}, "B" gives false while "C" and ""
		// give true.
		for(int i = 0; i < array.length - 1; i++) {
			if(array[i].equals(value)) {
				isOther = false;
				break;
			}
		}
		return isOther;
	}

	private void onDoseFormsClicked() {
		// The adapter and the initial selection are set only on the first click; later clicks
		// reopen the spinner with its own last selection.
		if(doseFormsSpinner.getAdapter() == null) {
			ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.simple_text_row, doses);
			adapter.setDropDownViewResource(R.layout.checked_text_view_single_choice);
			doseFormsSpinner.setAdapter(adapter);
			selectCurrentValue(doseFormsSpinner, doses, doseFormInput);
		}
		// Opens the dropdown as if the hidden spinner itself had been tapped.
		doseFormsSpinner.performClick();
	}

	private void onRemoveClicked() {
		if(getParent() instanceof ViewGroup) {
			((ViewGroup) getParent()).removeView(this);
		}
		// The divider is detached separately because it sits in a parent outside this view.
		if(divider != null && divider.getParent() instanceof ViewGroup) {
			((ViewGroup) divider.getParent()).removeView(divider);
		}
		isInputValid();
	}

	private void onRouteClicked() {
		if(routeSpinner.getAdapter() == null) {
			ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.simple_text_row, routes);
			adapter.setDropDownViewResource(R.layout.checked_text_view_single_choice);
			routeSpinner.setAdapter(adapter);
			selectCurrentValue(routeSpinner, routes, routeInput);
		}
		routeSpinner.performClick();
	}

	private void onUnitsClicked() {
		if(unitsSpinner.getAdapter() == null) {
			ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.simple_text_row, units);
			adapter.setDropDownViewResource(R.layout.checked_text_view_single_choice);
			unitsSpinner.setAdapter(adapter);
			selectCurrentValue(unitsSpinner, units, unitsInput);
		}
		unitsSpinner.performClick();
	}

	// Selects the entry matching the field text so the spinner's first selection event keeps it.
	// A non-empty value missing from the list makes that first event be ignored instead.
	private void selectCurrentValue(Spinner spinner, String[] values, EditText input) {
		String value = input.getText().toString().trim();
		// Exact, case-sensitive match on the trimmed text. For an empty field the result is -1, so
		// entry 0 is selected, no spinner is marked, and the first event writes entry 0 into the
		// field. For an unlisted value such as "xyz" the spinner is marked instead, so the text
		// survives.
		int position = Arrays.asList(values).indexOf(value);
		spinner.setSelection(Math.max(position, 0));
		initialSelectionSpinner = (position < 0 && !value.isEmpty()) ? spinner : null;
	}

	/**
	 * Every text field and the id are reset, and each setText also fires the watchers;
	 * currentResults, spinner selections and specify field visibility stay as they were.
	 */
	public void clear() {
		medicationInput.setText("");
		quantityInput.setText("");
		amountInput.setText("");
		unitsInput.setText("");
		doseFormInput.setText("");
		doseFormSpecify.setText("");
		routeInput.setText("");
		routeSpecify.setText("");
		doseFrequencyInput.clear();
		notesInput.setText("");
		medicationId = 0;
	}

	/**
	 * Fields that are blank or do not parse are left unset on the new model instead of causing an
	 * error.
	 */
	public Medication getMedication() {
		Medication medication = new Medication();
		medication.setId(medicationId);
		String name = medicationInput.getText().toString().trim();
		// The loop does not stop at a match, so if several results share the name ignoring case,
		// the last one is used.
		if(currentResults != null && !name.isEmpty()) {
			for (Medication.Medicine med : currentResults.getResults()) {
				if (med.getName().equalsIgnoreCase(name)) {
					medication.setMedicine(med);
				}
			}
		}
		String numStr = amountInput.getText().toString().trim();
		try {
			// An empty or non-numeric text throws NumberFormatException and leaves the amount
			// unset; "1.5" sets 1.5.
			float amount = Float.valueOf(numStr);
			medication.setAmount(amount);
		} catch (NumberFormatException e) {
			// Do nothing
		}
		medication.setUnit(unitsInput.getText().toString().trim());

		String value = doseFormInput.getText().toString().trim();
		// When the field shows the last entry or unlisted text, the specify field's text is stored
		// instead; for example, if the field shows the last entry and the specify field holds
		// "spray", the dose form becomes "spray".
		if(isOther(doses, value)) {
			medication.setDoseForm(doseFormSpecify.getText().toString().trim());
		} else {
			medication.setDoseForm(value);
		}

		value = routeInput.getText().toString().trim();
		if(isOther(routes, value)) {
			medication.setRouteOfAdmin(routeSpecify.getText().toString().trim());
		} else {
			medication.setRouteOfAdmin(value);
		}

		// The tokens are copied into an array in their displayed order.
		List<String> dose = doseFrequencyInput.getObjects();
		String[] doseArray = new String[dose.size()];
		for(int i = 0; i < dose.size(); i++) {
			doseArray[i] = dose.get(i);
		}
		medication.setDoseFrequency(doseArray);
		numStr = quantityInput.getText().toString().trim();
		try {
			int quantity = Integer.valueOf(numStr);
			medication.setQuantity(quantity);
		} catch (NumberFormatException e) {
			// Do nothing
		}
		// Notes are stored untrimmed, unlike every other text field here.
		medication.setNotes(notesInput.getText().toString());
		return medication;
	}

	/**
	 * Notes and the two specify fields are not checked, and dose frequency text is not trimmed.
	 */
	public boolean isEmpty() {
		return medicationInput.getText().toString().trim().isEmpty() &&
				quantityInput.getText().toString().trim().isEmpty() &&
				amountInput.getText().toString().trim().isEmpty() &&
				unitsInput.getText().toString().trim().isEmpty() &&
				doseFormInput.getText().toString().trim().isEmpty() &&
				routeInput.getText().toString().trim().isEmpty() &&
				doseFrequencyInput.getText().toString().isEmpty();
	}

	/**
	 * The checks run in a fixed order and return at the first failure; each field that passes
	 * clears its error, while fields after the failing one keep their old markers.
	 */
	public boolean isInputValid() {

		if(isEmpty()) {
			return false;
		}

		// validate medications...
		boolean validMedication = false;
		String name = medicationInput.getText().toString().trim();
		if(currentResults != null && !name.isEmpty()) {
			for (Medication.Medicine med : currentResults.getResults()) {
				if(med.getName().equalsIgnoreCase(name)) {
					validMedication = true;
				}
			}
		}

		// An empty name gets the required message; a non-empty name that matches no result takes
		// the other setFieldError branch.
		if(!validMedication) {
			if(name.isEmpty()) {
				FormValidator.setFieldError(medicationInput, R.string.medication_required, true);
			} else {
				FormValidator.setFieldError(medicationInput, -1, false);
			}
			return false;
		} else {
			FormValidator.clearError(medicationInput);
		}

		String input = amountInput.getText().toString().trim();
		// The -1 start value makes unparseable text fail the same check as non-positive numbers:
		// "abc" stays -1 and "0" is 0, both rejected, while "2.5" passes.
		float amount = -1;
		if(input.isEmpty()) {
			FormValidator.setFieldError(amountInput, R.string.amount_required, true);
			return false;
		} else {
			try {
				amount = Float.valueOf(input);
			} catch (NumberFormatException e) {
				// Do nothing
			}
			if(amount <= 0) {
				FormValidator.setFieldError(amountInput, R.string.amount_invalid, true);
				return false;
			} else {
				FormValidator.clearError(amountInput);
			}
		}

		String value = unitsInput.getText().toString().trim();
		if(value.isEmpty()) {
			FormValidator.setFieldError(unitsInput, R.string.units_required, true);
			return false;
		} else {
			FormValidator.clearError(unitsInput);
		}

		value = doseFormInput.getText().toString().trim();
		if(value.isEmpty()) {
			FormValidator.setFieldError(doseFormInput, R.string.dose_forms_required, true);
			return false;
		} else {
			// The last entry or unlisted text needs a non-empty specify field, and the error is
			// then shown on the specify field, not the picker field.
			if(isOther(doses, value) && TextUtils.isEmpty(doseFormSpecify.getText().toString().trim())) {
				FormValidator.setFieldError(doseFormSpecify, R.string.dose_forms_required, true);
				return false;
			} else {
				FormValidator.clearError(doseFormInput);
				FormValidator.clearError(doseFormSpecify);
			}
		}

		value = routeInput.getText().toString().trim();
		if(value.isEmpty()) {
			FormValidator.setFieldError(routeInput, R.string.route_required, true);
			return false;
		} else {
			if(isOther(routes, value) && TextUtils.isEmpty(routeSpecify.getText().toString().trim())) {
				FormValidator.setFieldError(routeSpecify, R.string.route_required, true);
				return false;
			} else {
				FormValidator.clearError(routeInput);
				FormValidator.clearError(routeSpecify);
			}
		}

		if(doseFrequencyInput.getText().toString().isEmpty()) {
			FormValidator.setFieldError(doseFrequencyInput, R.string.dose_frequency_required, true);
			return false;
		} else {
			FormValidator.clearError(doseFrequencyInput);
		}

		// Integer.valueOf rejects decimals, so "1.5" keeps the -1 value and fails as invalid, just
		// like "0".
		int quantity = -1;
		input = quantityInput.getText().toString().trim();
		if(input.isEmpty()) {
			FormValidator.setFieldError(quantityInput, R.string.quantity_required, true);
			return false;
		} else {
			try {
				quantity = Integer.valueOf(input);
			} catch (NumberFormatException e) {
				// Do nothing
			}
			if(quantity <= 0) {
				FormValidator.setFieldError(quantityInput, R.string.quantity_invalid, true);
				return false;
			} else {
				FormValidator.clearError(quantityInput);
			}
		}

		return true;
	}

	@Override
	public void onClick(View v) {
		// One listener serves the remove button and the three picker fields, which are told apart
		// by view id.
		switch (v.getId()) {
			case R.id.remove_btn:
				onRemoveClicked();
				break;
			case R.id.units_input:
				onUnitsClicked();
				break;
			case R.id.dose_forms_input:
				onDoseFormsClicked();
				break;
			case R.id.route_of_admin_input:
				onRouteClicked();
				break;
		}
	}

	public void setDivider(View divider) {
		this.divider = divider;
	}

	public void setMedication(Medication medication) {
		// A null model empties the form; otherwise a blank model field leaves its input's existing
		// text in place.
		if(medication == null) {
			clear();
			return;
		}
		medicationId = medication.getId();

		if(medication.getMedicine() != null) {
			// Setting the name fires the watcher, which starts a search; the name only validates
			// once a matching response fills currentResults.
			medicationInput.setText(medication.getMedicine().getName());
		}
		// An amount of 0 is treated as unset and leaves the field unchanged.
		if(medication.getAmount() != 0) {
			amountInput.setText(String.valueOf(medication.getAmount()));
		}

		if(!TextUtils.isEmpty(medication.getUnit())) {
			unitsInput.setText(medication.getUnit());
		}

		String value = medication.getDoseForm();
		if(!TextUtils.isEmpty(value)) {
			// A stored value missing from the list is shown as the last entry, with the value
			// placed in the specify field; for example, "spray" gives doses[doses.length - 1] in
			// the field and "spray" in the specify field.
			if(isOther(doses, value)) {
				doseFormInput.setText(doses[doses.length - 1]);
				doseFormSpecify.setText(value);
				doseFormSpecify.setVisibility(VISIBLE);
			} else {
				doseFormInput.setText(value);
				doseFormSpecify.setText("");
				doseFormSpecify.setVisibility(GONE);
			}

		}


		value = medication.getRouteOfAdmin();
		if(!TextUtils.isEmpty(value)) {
			if(isOther(routes, value)) {
				routeInput.setText(routes[routes.length - 1]);
				routeSpecify.setText(value);
				routeSpecify.setVisibility(VISIBLE);
			} else {
				routeInput.setText(value);
				routeSpecify.setText("");
				routeSpecify.setVisibility(GONE);
			}
		}



		// Tokens are appended to those already present; the input is not cleared first.
		if(medication.getDoseFrequency() != null && medication.getDoseFrequency().length > 0) {
			for(String s : medication.getDoseFrequency()) {
				doseFrequencyInput.addObject(s);
			}
		}
		// Quantity is always written, so a model quantity of 0 shows as "0" and fails validation.
		quantityInput.setText(String.valueOf(medication.getQuantity()));
		if(!TextUtils.isEmpty(medication.getNotes())) {
			notesInput.setText(medication.getNotes());
		}
	}

	/**
	 * Shows one suggestion row per medicine, with name, company and active ingredients; rows are
	 * reused through a ViewHolder stored in the view tag.
	 */
	private static class MedicineAdapter extends ArrayAdapter<Medication.Medicine> {
		private final LayoutInflater mInflater;
		private final String companyBy;
		private final String activeIngredients;
		private final AutoCompleteTextView autoCompleteTextView;

		MedicineAdapter(Context context, List<Medication.Medicine> medicines, AutoCompleteTextView autoCompleteTextView) {
			super(context, R.layout.medication_suggestion_row, medicines);
			mInflater = LayoutInflater.from(context);
			this.autoCompleteTextView = autoCompleteTextView;
			companyBy = context.getString(R.string.by_company);
			activeIngredients = context.getString(R.string.active_ingredient_short);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View view;

			// A new row is inflated only when there is no recycled view; otherwise the holder
			// saved in its tag is reused.
			if(convertView == null) {
				view = mInflater.inflate(R.layout.medication_suggestion_row, parent, false);
				holder = new ViewHolder();
				holder.mName = (TextView) view.findViewById(android.R.id.text1);
				holder.mCompany = (TextView) view.findViewById(R.id.medicine_company);
				holder.mActiveIngredients = (TextView) view.findViewById(R.id.medicine_ingredients);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			Medication.Medicine item = getItem(position);
			holder.mName.setText(item.getName());
			if(!TextUtils.isEmpty(item.getCompanyName())) {
				// Each resource string is used as a format with one argument, and the line is
				// hidden when the value is empty, so a reused row does not show the previous
				// item's text.
				holder.mCompany.setText(String.format(companyBy, item.getCompanyName()));
				holder.mCompany.setVisibility(VISIBLE);
			} else {
				holder.mCompany.setVisibility(GONE);
			}
			if(!TextUtils.isEmpty(item.getActiveIngredients())) {
				holder.mActiveIngredients.setText(String.format(activeIngredients, item.getActiveIngredients()));
				holder.mActiveIngredients.setVisibility(VISIBLE);
			} else {
				holder.mActiveIngredients.setVisibility(GONE);
			}

			view.setOnTouchListener(touchListener);

			return view;
		}

		/**
		 * On ACTION_DOWN the keyboard is hidden; returning false lets the touch go on to the
		 * list's normal item selection.
		 */
		final OnTouchListener touchListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ViewUtils.hideKeyboard(autoCompleteTextView, getContext());
				}
				return false;
			}
		};

		private class ViewHolder {
			TextView mName;
			TextView mCompany;
			TextView mActiveIngredients;
		}
	}
}
