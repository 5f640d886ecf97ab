/*
 * A dialog that collects an institution name and a year for an education entry, titled as a
 * fellowship or residency add or edit. Callers store the category, name and year in the fragment
 * arguments through the setters before the dialog is shown. onCreateView reads them back to
 * prefill the form and pick the title, and the getters read the live views afterwards. The
 * hospital list for name suggestions is fetched once through ReferenceDataLoader and cached in a
 * field. It is then fed to HospitalAutoCompleteAdapter, which filters it as the user types.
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

import com.velnevio.ringmd.datamodel.model.doctor.Hospital;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.base.BaseRingDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class EducationEntryDialogFragment extends BaseRingDialog {
    private List<Hospital> hospitals;
    private String[] years;
    private AutoCompleteTextView schoolInput;
    private Spinner yearSpinner;

    /**
     * Results can arrive after the dialog or its activity is gone, so both callbacks act only
     * while the activity reports itself active. A failed load shows the error and closes the
     * dialog.
     */
    private final RequestCallback<List<Hospital>> hospitalCallback = new RequestCallback<List<Hospital>>() {
        @Override
        public void onSuccess(List<Hospital> data, boolean isRequestFinish) {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity != null && activity.isActive()) {
                activity.hideLoading();
                hospitals = data;
                HospitalAutoCompleteAdapter adapter = new HospitalAutoCompleteAdapter(activity, hospitals, schoolInput);
                schoolInput.setAdapter(adapter);
            }
        }

        @Override
        public void onFailure(String error) {
            BaseActivity activity = (BaseActivity) getActivity();
            if (activity != null && activity.isActive()) {
                activity.hideLoading();
                Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
                dismissAllowingStateLoss();
            }
        }
    };

    /**
     * Each setter merges into the existing arguments bundle rather than replacing it, so the
     * setters can be called in any order before the dialog is shown.
     */
    public void setCategory(int category) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putInt("category", category);
        setArguments(args);
    }

    public void setSchoolName(String schoolName) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putString("name", schoolName);
        setArguments(args);
    }

    /**
     * Reads the live input, so it works only between onCreateView and onDestroyView.
     */
    public String getSchoolName() {
        return schoolInput.getText().toString().trim();
    }

    public void setYear(String year) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putString("year", year);
        setArguments(args);
    }

    /**
     * Position years.length, one past the last year, is treated as no year chosen and returns
     * null.
     */
    public String getYear() {
        int selectedYearPos = yearSpinner.getSelectedItemPosition();
        return selectedYearPos == years.length ? null : years[selectedYearPos];
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // years from a hundred years ago up to the current year
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        int firstYear = thisYear - 100;
        // The array holds 101 entries, from thisYear-100 to thisYear inclusive, with the oldest at
        // index 0.
        years = new String[1 + thisYear - firstYear];

        for (int year = firstYear; year <= thisYear; year++) {
            years[year - firstYear] = String.valueOf(year);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.form_education_item_name_year, container, false);

        schoolInput = (AutoCompleteTextView) v.findViewById(R.id.autoCompleteSchool);
        yearSpinner = (Spinner) v.findViewById(R.id.spinner_year);

        // setup adapter for year spinner
        HintArrayAdapter adapter = new HintArrayAdapter(getActivity(), years, getString(R.string.select_year_hint));
        yearSpinner.setAdapter(adapter);
        // The spinner starts past the listed years; a stored year matched below overrides this.
        yearSpinner.setSelection(adapter.getCount());

        setView(v);

        Bundle args = getArguments();
        if (args != null) {
            String schoolName = args.getString("name");
            schoolInput.setText(schoolName);

            // A year that is missing or not listed, such as one older than the 100-year range,
            // leaves the initial selection in place.
            String actualYear = args.getString("year");
            for (int i = 0, l = years.length; i < l; i++) {
                String year = years[i];
                if (year.equals(actualYear)) {
                    yearSpinner.setSelection(i);
                    break;
                }
            }

            // category 7 is the fellowship category
            if (args.getInt("category") == 7) {
                // A null stored name means add, and any stored name, even an empty one, means
                // edit; titles are set only when arguments exist.
                if (schoolName == null) {
                    setTitle(R.string.add_fellowship);
                } else {
                    setTitle(R.string.edit_fellowship);
                }
            } else {
                if (schoolName == null) {
                    setTitle(R.string.add_residency);
                } else {
                    setTitle(R.string.edit_residency);
                }
            }
        }

        // Hospitals auto complete
        BaseActivity activity = (BaseActivity) getActivity();
        // The hospital list is fetched only when this instance has none yet; the callback hides
        // the loading indicator and installs the adapter.
        if (hospitals == null) {
            activity.showLoading();
            ReferenceDataLoader.loadHospitals(hospitalCallback);
        } else {
            HospitalAutoCompleteAdapter adapter1 = new HospitalAutoCompleteAdapter(activity, hospitals, schoolInput);
            schoolInput.setAdapter(adapter1);
        }

        // The form was handed over through setView above, and the view returned comes from the
        // base dialog.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        schoolInput = null;
        yearSpinner = null;
    }

    /**
     * Keeps the full list and the currently matching subset separately. Count, items and rows all
     * read the subset, which the filter swaps out.
     */
    private static class HospitalAutoCompleteAdapter extends ArrayAdapter<Hospital> {
        private List<Hospital> allHospitals;
        private List<Hospital> visibleHospitals;
        private LayoutInflater inflater;
        private HospitalFilter hospitalFilter;
        private AutoCompleteTextView textView;

        public HospitalAutoCompleteAdapter(Context context, List<Hospital> hospitals, AutoCompleteTextView textView) {
            super(context, R.layout.simple_autocompletetext_row, hospitals);
            this.allHospitals = hospitals;
            this.visibleHospitals = hospitals;
            inflater = LayoutInflater.from(context);
            this.textView = textView;
        }

        @Override
        public int getCount() {
            return visibleHospitals.size();
        }

        @Override
        public Filter getFilter() {
            if (hospitalFilter == null) {
                hospitalFilter = new HospitalFilter();
            }

            return hospitalFilter;
        }

        /**
         * Each row hides the keyboard when it is touched.
         *
         * @return the view to be shown
         **/
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = (convertView != null) ? convertView :
                    inflater.inflate(R.layout.simple_autocompletetext_row, parent, false);

            ((TextView) v.findViewById(android.R.id.text1)).setText(visibleHospitals.get(position).getLabel());
            v.setOnTouchListener(touchListener);

            return v;
        }

        @Override
        public Hospital getItem(int position) {
            return visibleHospitals.get(position);
        }

        /**
         * Returning false leaves the touch unconsumed, so the row's normal selection still happens
         * after the keyboard is hidden.
         */
        final View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    ViewUtils.hideKeyboard(textView, getContext());

                return false;
            }
        };

        private class HospitalFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();

                // Matching is a case-insensitive substring test, not a prefix test: typing "gen"
                // keeps a hospital labelled "St. General". A null or empty constraint restores the
                // full list.
                if (constraint != null && constraint.length() > 0) {
                    String prefix = constraint.toString().toLowerCase();
                    List<Hospital> filteredList = new ArrayList<>();
                    for (Hospital h : allHospitals) {
                        if (h.getLabel().toLowerCase().contains(prefix)) {
                            filteredList.add(h);
                        }
                    }
                    filterResults.values = filteredList;
                    filterResults.count =  filteredList.size();
                } else {
                    filterResults.values = allHospitals;
                    filterResults.count = allHospitals.size();
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With zero matches the adapter invalidates its data set instead of reporting a
                // change.
                visibleHospitals = (List<Hospital>) results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public String convertResultToString(Object resultValue) {
                return ((Hospital) resultValue).getLabel();
            }
        }
    }
}
