/*
 * Presents a dialog for entering one education entry: a school name typed into an autocomplete
 * field and a graduation year picked from a spinner. Before the dialog is shown, callers use the
 * setters to store the starting name, the starting year and whether it is a medical school in the
 * fragment arguments. onCreateView reads these back to prefill the fields and to choose between
 * the add and edit titles. The list of known schools is fetched through ReferenceDataLoader and
 * kept in a field, so a rebuilt view reuses it instead of loading it again. Callers read the
 * result through getSchoolName and getSelectedYear.
 */
package com.velnevio.ringmd.screens.doctorprofile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import adapter.HintArrayAdapter;
import app.api.ReferenceDataLoader;
import app.api.RequestCallback;
import app.util.ViewUtils;

import com.velnevio.ringmd.datamodel.model.doctor.MedicalSchool;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.base.BaseRingDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class EducationItemFragment extends BaseRingDialog{
    private Spinner yearSpinner;
    private String[] years;
    private AutoCompleteTextView schoolInput;
    /**
     * Cached school list. It stays null until the first load succeeds, and that null is what makes
     * onCreateView start a fetch.
     */
    private List<MedicalSchool> schools;
    private final RequestCallback<List<MedicalSchool>> schoolCallback = new RequestCallback<List<MedicalSchool>>() {
        @Override
        public void onSuccess(List<MedicalSchool> response, boolean isRequestFinish) {
            BaseActivity baseActivity = (BaseActivity)getActivity();
            // The response can arrive after the dialog has left its activity, so the result is
            // applied only while the host activity exists and is still active.
            if (baseActivity != null && baseActivity.isActive()) {
                baseActivity.hideLoading();
                schools = response;
                // The adapter gets the input view so that touching a suggestion row can hide the
                // keyboard for that field.
                SchoolAdapter adapter = new SchoolAdapter(baseActivity, schools, schoolInput);
                schoolInput.setAdapter(adapter);
            }
        }

        @Override
        public void onFailure(String reason) {
            BaseActivity baseActivity = (BaseActivity)getActivity();
            if (baseActivity != null && baseActivity.isActive()) {
                baseActivity.hideLoading();
                Toast.makeText(baseActivity, reason, Toast.LENGTH_SHORT).show();
                // Without a school list, the dialog is closed instead of being left with no
                // suggestions.
                dismiss();
            }
        }
    };

    /**
     * @return the textual name of the medical school
     */
    public String getSchoolName(){
        // Trimmed, so leading and trailing spaces never count as part of the name.
        return schoolInput.getText().toString().trim();
    }

    /**
     * @return the graduation year or null if unspecified
     */
    public String getSelectedYear(){
        int pos = yearSpinner.getSelectedItemPosition();
        // The hint entry sits one position past the last year. With 101 years, positions 0 to 100
        // are years and position 101 returns null.
        if (pos == years.length) {//hint is selected
            return null;
        }
        return years[pos];
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds the selectable years in ascending order, ending at the current year. If the
        // current year is Y, earliest is Y - 100, years[0] holds Y - 100 and years[100] holds Y.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        int size = 101;
        int earliest = year - (size - 1);
        years = new String[size];
        for (int i = earliest; i <= year; i++) {
            years[i - earliest] = String.valueOf(i);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.form_education_item_name_year, container, false);
        schoolInput = (AutoCompleteTextView) view.findViewById(R.id.autoCompleteSchool);
        yearSpinner = (Spinner) view.findViewById(R.id.spinner_year);
        HintArrayAdapter yearSpinnerAdapter = new HintArrayAdapter(getActivity(), years,
                getString(R.string.select_year_hint));
        yearSpinner.setAdapter(yearSpinnerAdapter);
        // Starts on the hint, so no year is preselected unless the arguments supply one below.
        yearSpinner.setSelection(yearSpinnerAdapter.getCount());
        // The inflated layout is handed to the base dialog; the view actually returned comes from
        // super.onCreateView at the end.
        setView(view);

        String name;
        Bundle args = getArguments();
        if(args != null){
            // Bundle.getBoolean returns false for a missing key, so arguments without is_doctor
            // get the educational-institution titles.
            boolean medicalSchool = args.getBoolean("is_doctor");
            name = args.getString("name");
            schoolInput.setText(name);
            String year = args.getString("year");
            //find this year in the list of years
            for(int i=0, listLen = years.length; i < listLen; i++ ){
                if(years[i].equals(year)){
                    yearSpinner.setSelection(i);
                    break;
                }
            }
            // A null name means nothing was prefilled, so the dialog counts as adding a new entry
            // rather than editing one.
            if(name == null){
                setTitle(medicalSchool ? R.string.add_medical_school : R.string.add_educational_institution);
            }
            else{
                setTitle(medicalSchool ? R.string.edit_medical_school : R.string.edit_educational_institution);
            }

        }
        else{
            // With no arguments at all, the dialog falls back to the add-medical-school title.
            setTitle(R.string.add_medical_school);
        }
        BaseActivity activity = (BaseActivity)getActivity();
        // The schools field outlives the view, so when the view is recreated the cached list is
        // reused with no new request and no loading indicator.
        if (schools == null) {
            activity.showLoading();
            ReferenceDataLoader.loadMedicalSchools(schoolCallback);
        }
        else{
            SchoolAdapter adapter = new SchoolAdapter(activity, schools, schoolInput);
            schoolInput.setAdapter(adapter);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        schoolInput = null;
        yearSpinner = null;
    }

    /**
     * Set the default selected year
     * @param year the year selected by default
     */
    public void setYear(String year){
        // Each setter merges its value into the existing argument bundle, so setYear, setDoctor
        // and setSchoolName can be called in any order without losing each other's values. They
        // take effect only if called before onCreateView reads the arguments.
        Bundle args = getArguments();
        if(args == null){
            args = new Bundle();
        }
        args.putString("year", year);
        setArguments(args);
    }
    /**
     * @param doctor sets medical school vs educational institution
     */
    public void setDoctor(boolean doctor){
        Bundle args = getArguments();
        if(args == null){
            args = new Bundle();
        }
        args.putBoolean("is_doctor", doctor);
        setArguments(args);
    }

    /**
     * @param name the name of the school or organisation
     */
    public void setSchoolName(String name){
        Bundle args = getArguments();
        if(args == null){
            args = new Bundle();
        }
        args.putString("name", name);
        setArguments(args);
    }

    /**
     * Custom adapter used to show the list of known schools and enable filtering
     */
    static private class SchoolAdapter extends ArrayAdapter<MedicalSchool>{
        private SchoolFilter schoolFilter;
        /**
         * allSchools is the full list that the filter searches. visibleSchools is what getCount,
         * getItem and getView read; it starts as the same list until a filter result replaces it.
         */
        private List<MedicalSchool> allSchools;
        private List<MedicalSchool> visibleSchools;
        private final LayoutInflater inflater;
        /**
         * Returning false lets the touch carry on to normal row handling, so the suggestion is
         * still chosen after the keyboard is hidden.
         */
        final View.OnTouchListener touchListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ViewUtils.hideKeyboard(inputView, getContext());
                }
                return false;
            }
        };
        private final AutoCompleteTextView inputView;

        SchoolAdapter(Context context, List<MedicalSchool> schools, AutoCompleteTextView input){
            super(context, R.layout.simple_autocompletetext_row, schools);
            allSchools = schools;
            visibleSchools = schools;
            inflater = LayoutInflater.from(context);
            inputView = input;
        }

        @Override
        public int getCount(){
            return visibleSchools.size();
        }

        @Override
        public Filter getFilter(){
            // Created on first use and then reused, so the input always works with a single filter
            // instance.
            if(schoolFilter == null){
                schoolFilter = new SchoolFilter();
            }
            return schoolFilter;
        }

        @Override
        public View getView(int position,
                            View convertView,
                            ViewGroup parent) {
            View view = convertView;
            // A recycled row is reused as it is; only a missing row is inflated.
            if (view == null) {
                view = inflater.inflate(R.layout.simple_autocompletetext_row, parent, false);
            }

            TextView text = (TextView)view.findViewById(android.R.id.text1);
            text.setText(visibleSchools.get(position).getLabel());
            // Set on every row, including recycled ones, so every suggestion hides the keyboard.
            view.setOnTouchListener(touchListener);

            return view;
        }

        @Override
        public MedicalSchool getItem(int pos){
            return visibleSchools.get(pos);
        }

        /**
         * Internal class for filtering the schools as the user types a query
         */
        private class SchoolFilter extends Filter{
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // Matching is a case-insensitive substring test: the query "med" keeps a label
                // such as "North Medical College" because both sides are lowercased before
                // contains is called.
                if(constraint != null && constraint.length() > 0){
                    final String lowerQuery = constraint.toString().toLowerCase();
                    List<MedicalSchool> temp = new ArrayList<>();
                    // performFiltering runs on a Filter worker thread and only reads allSchools;
                    // visibleSchools is swapped later, in publishResults.
                    for(MedicalSchool medSchool : allSchools){
                        if(medSchool.getLabel().toLowerCase().contains(lowerQuery)){
                            temp.add(medSchool);
                        }
                    }
                    filterResults.values = temp;
                    filterResults.count = temp.size();
                }
                else{//no query so show all schools
                    // An empty or null query returns the full list object itself as the result.
                    filterResults.values = allSchools;
                    filterResults.count = allSchools.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread, so the visible list is replaced there before the list is
                // notified.
                visibleSchools = (List)results.values;
                if(results.count > 0){
                    notifyDataSetChanged();
                }else{
                    // An empty result invalidates the data set instead of only reporting a change.
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public String convertResultToString(Object object){
                return ((MedicalSchool)object).getLabel();
            }
        }
    }
}
