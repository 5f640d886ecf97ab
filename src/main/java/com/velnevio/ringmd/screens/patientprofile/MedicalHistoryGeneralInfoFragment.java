/*
 * Shows and edits a patient's general medical history: gender, birth date, occupation, height,
 * weight, alcohol and smoking frequency with details, and clickable links to medical reports.
 * onCreate prepares the date formats and reads a second patient copy from the arguments.
 * onViewCreated then runs bindProfileData, which fills the views from healthProfile and that copy
 * and builds the pickers and spinners. Frequency picks come back through onDialogItemSelected, the
 * birth date through dateSetListener, and height unit switches through heightUnitListener, which
 * converts the typed height between cm and inches. fillHealthProfile, which the base class calls
 * on state save, writes the form back into healthProfile.
 */
package com.velnevio.ringmd.screens.patientprofile;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import app.util.DateTimeUtils;
import app.util.FontManager;
import app.util.IntentUtils;
import app.util.NumberUtils;
import app.util.ResourceHelper;

import com.velnevio.ringmd.customview.RingCheckedTextView;
import com.velnevio.ringmd.customview.RingEditText;
import com.velnevio.ringmd.customview.RingOptionsView;
import com.velnevio.ringmd.customview.RingTextView;
import com.velnevio.ringmd.customview.dialog.CustomPickerDialog;
import com.velnevio.ringmd.datamodel.model.doctor.Document;
import com.velnevio.ringmd.datamodel.model.patient.HealthProfile;
import com.velnevio.ringmd.datamodel.model.user.Patient;
import com.velnevio.ringmd.evideodoc.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Fragment for the patient's general medical history info.
 * <p>
 * Has these inputs: gender, date of birth, occupation, height, weight, alcohol and smoking use
 */
public class MedicalHistoryGeneralInfoFragment extends BasePatientProfileFragment implements View.OnClickListener, CustomPickerDialog.OnDialogItemClickedListener {

    /**
     * birthDate is kept in the API format and shown in the display format; the two helpers below
     * convert between them.
     */
    private DateFormat apiDateFormat;
    private DateFormat displayDateFormat;

    private LinearLayout medicalReportsContainer;
    private TextView medicalReportsTitle;

    private RingEditText occupationInput;
    private RingEditText smokingDetailsInput;
    private RingEditText alcoholDetailsInput;
    private RingEditText heightInput;
    private RingEditText heightInchesInput;
    private RingTextView heightInchesLabel;
    private RingEditText weightInput;

    private RingCheckedTextView birthDateView;
    private RingCheckedTextView alcoholFrequencyView;
    private RingCheckedTextView smokingFrequencyView;

    private RingOptionsView genderSwitch;

    private CustomPickerDialog alcoholPicker;
    private CustomPickerDialog smokingPicker;
    private DatePickerDialog birthDatePicker;

    private AppCompatSpinner weightSpinner;
    private AppCompatSpinner heightSpinner;

    /**
     * frequencyValues holds the stored codes and frequencyLabels holds the shown texts, matched by
     * index. The last index means no use, which hides the details field.
     */
    private String[] frequencyValues, frequencyLabels;
    private String[] weightUnits;
    private String[] heightUnits;

    /**
     * Holds the API-format date: first the patient's stored birthday, then each date picked in the
     * dialog.
     */
    private String birthDate;

    /**
     * These are resource strings that updateHeightFields compares, ignoring case, with the stored
     * height unit, so a stored unit is only recognised if it matches one of them.
     */
    private String heightInchUnit;
    private String heightFtUnit;
    private String heightCmUnit;

    private Calendar calendar;
    /**
     * Stays -1 until bindProfileData matches a stored frequency or the user picks one in the
     * dialog.
     */
    private int alcoholIndex = -1;
    private int smokingIndex = -1;
    /**
     * Spinner position the height fields currently show: 0 for cm, 1 for feet plus inches.
     */
    private int heightUnitIndex = -1;
    private int textColorRes;
    /**
     * Always read from the arguments, never from saved state. bindProfileData takes birthday,
     * gender and medical reports from it, and takes the health data from the base class's
     * healthProfile.
     */
    private Patient patient2; // patient object for extras

    private AdapterView.OnItemSelectedListener heightUnitListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // heightUnitIndex still holds the previous unit here, so the fields are read in the
            // old unit before converting; updateHeightFields then moves it to the new one. If the
            // spinner reports the position it already shows, nothing is converted and the fields
            // are only redrawn.
            // An empty height field only switches the form to the picked unit. The stored height and
            // unit stay as they were, as fillHealthProfile leaves them for an empty field.
            if (heightInput.getText().toString().isEmpty()) {
                heightUnitIndex = position;
                int inchesVisibility = position == 1 ? View.VISIBLE : View.GONE;
                heightInchesInput.setText("");
                heightInchesInput.setVisibility(inchesVisibility);
                heightInchesLabel.setVisibility(inchesVisibility);
                return;
            }
            // Example for 0 to 1: a typed 180 cm becomes 180 * 0.393701 = 70.87 inches, stored
            // with the inch unit. updateHeightFields then shows 5 ft and 10.87 inches. For 1 to 0,
            // feet and inches are summed into inches, multiplied by 2.54 and stored in cm.
            if (position != heightUnitIndex) {
                if (heightUnitIndex == 0) {
                    // convert cm to inch
                    healthProfile.setHeight(cmToInches(getHeightInUnit(heightUnitIndex)));
                    healthProfile.setHeightUnit(heightInchUnit);
                } else {
                    // convert inch to cm
                    healthProfile.setHeight(inchesToCm(getHeightInUnit(heightUnitIndex)));
                    healthProfile.setHeightUnit(heightCmUnit);
                }
            }
            updateHeightFields();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Redraws both height fields from healthProfile and sets heightUnitIndex to match. An empty or
     * cm unit gives position 0; any other unit gives position 1.
     */
    private void updateHeightFields() {
        if (TextUtils.isEmpty(healthProfile.getHeightUnit()) || healthProfile.getHeightUnit()
                .equalsIgnoreCase(heightCmUnit)) {
            heightSpinner.setSelection(0);
            heightUnitIndex = 0;
            heightInput.setText(NumberUtils.formatNumber(healthProfile.getHeight()));
            heightInchesInput.setVisibility(View.GONE);
            heightInchesLabel.setVisibility(View.GONE);
        } else {
            heightSpinner.setSelection(1);
            heightUnitIndex = 1;
            // A unit that is neither inch nor ft leaves totalInches at 0, so the fields show 0 ft
            // 0 inches.
            float totalInches = 0.0f;
            if (healthProfile.getHeightUnit().equalsIgnoreCase(heightInchUnit)) {
                totalInches = healthProfile.getHeight();
            } else if (healthProfile.getHeightUnit().equalsIgnoreCase(heightFtUnit)) {
                totalInches = feetToInches(healthProfile.getHeight());
            }
            // The cast applies to the floored value before the division, so this is integer
            // division. For 70.87 inches: floor gives 70, 70 / 12 = 5 feet, and 70.87 - 60 = 10.87
            // inches remain.
            final int feet = (int) Math.floor(totalInches) / 12;
            final float inches = totalInches - feetToInches(feet);
            heightInput.setText(String.valueOf(feet));
            heightInchesInput.setText(NumberUtils.formatFloat(inches, 1));
            heightInchesInput.setVisibility(View.VISIBLE);
            heightInchesLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Height and weight are written only when their fields are non-empty, so clearing a field
     * keeps the old stored value. The frequency lines read frequencyValues at alcoholIndex and
     * smokingIndex, and these arrays and indexes come from bindProfileData or the dialog.
     */
    @Override
    public void fillHealthProfile(HealthProfile healthProfile) {
        healthProfile.setOccupation(occupationInput.getText().toString());

        String heightInputText = heightInput.getText().toString();
        if (!heightInputText.isEmpty()) {
            // In feet mode this stores total inches, e.g. 5 ft and 10 inches gives 70. In cm mode
            // it stores the typed number as it is.
            healthProfile.setHeight(getHeightInUnit(heightSpinner.getSelectedItemPosition()));
            final int heightUnit = heightSpinner.getSelectedItemPosition();
            if (heightUnit == 1) { // ft mode
                // height is stored in inches
                healthProfile.setHeightUnit(heightInchUnit);
            } else {
                // Position 0 stores the cm label from heightUnits.
                healthProfile.setHeightUnit(heightUnits[heightUnit]);
            }
        }
        String weightInputText = weightInput.getText().toString();
        if (!weightInputText.isEmpty()) {
            // Parses the raw text, and the unit is taken from the spinner position at the moment
            // of saving, with no conversion.
            healthProfile.setWeight(Float.parseFloat(weightInputText));
            final int weightUnit = weightSpinner.getSelectedItemPosition();
            healthProfile.setWeightUnit(weightUnits[weightUnit]);
        }

        // When the last choice ("none") is picked, any details text that is still typed but hidden
        // is saved as an empty string.
        healthProfile.setAlcoholUse(frequencyValues[alcoholIndex]);
        if (alcoholIndex != frequencyValues.length - 1) {
            healthProfile.setAlcoholUseDetails(alcoholDetailsInput.getText().toString());
        } else {
            healthProfile.setAlcoholUseDetails("");
        }


        healthProfile.setTobaccoUse(frequencyValues[smokingIndex]);
        if (smokingIndex != frequencyValues.length - 1) {
            healthProfile.setTobaccoUseDetails(smokingDetailsInput.getText().toString());
        } else {
            healthProfile.setTobaccoUseDetails("");
        }
    }

    /**
     * Returns the API-format date, or null if converting the picked date failed.
     */
    public String getBirthDate() {
        return birthDate;
    }

    /**
     * Any selection other than 1 counts as "male".
     */
    public String getGender() {
        return genderSwitch.getSelection() == 1 ? "female" : "male";
    }

    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {


        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {

            // calendar is reused for every pick, and only its year, month and day are set here.
            calendar.set(year, monthOfYear, dayOfMonth);
            String displayDate = displayDateFormat.format(calendar.getTime());
            birthDateView.setTextDrawableRight(displayDate, textColorRes);
            // The date goes through the display text and is then parsed back, so the stored value
            // keeps only what the display format prints.
            birthDate = displayToApiDate(displayDate);
        }
    };

    /**
     * Returns null when parsing fails, and prints the stack trace.
     */
    private String displayToApiDate(String displayDate) {
        try {
            Date date = displayDateFormat.parse(displayDate);
            return apiDateFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Also returns null on a parse failure, and the null is what bindProfileData shows in the
     * birth date view.
     */
    private String apiToDisplayDate(String apiDate) {
        try {
            Date date = apiDateFormat.parse(apiDate);
            return displayDateFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private float feetToInches(float feet) {
        return feet * 12.0f;
    }

    private float cmToInches(float cm) {
        return cm * 0.393701f;
    }

    private float inchesToCm(float inches) {
        return inches * 2.54f;
    }

    /**
     * Returns the typed height in the units of the given spinner position: the cm number for 0, or
     * total inches for 1. If the main field is empty it returns -1.0. An empty inches field adds
     * nothing, so 6 ft alone gives 72.
     */
    private float getHeightInUnit(int unitIndex) {
        String inputNumStr = heightInput.getText().toString();
        String inputNumInchesStr = heightInchesInput.getText().toString();
        float inputNum = -1.0f;
        if (!inputNumStr.isEmpty()) {
            inputNum = Float.parseFloat(inputNumStr);
            if (unitIndex == 1) { // ft mode
                // convert ft + inches to inches
                inputNum = feetToInches(inputNum);
                if (!inputNumInchesStr.isEmpty()) {
                    inputNum += Float.parseFloat(inputNumInchesStr);
                }
            }
        }
        return inputNum;
    }

    /**
     * Puts the patient under "X_PATIENT", the key that both the base class and onCreate read.
     */
    public static MedicalHistoryGeneralInfoFragment newInstance(Patient patient) {
        MedicalHistoryGeneralInfoFragment fragment = new MedicalHistoryGeneralInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("X_PATIENT", patient);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * super runs first, so the base class has already loaded patient and healthProfile, or
     * finished the activity, before the date formats are set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        calendar = Calendar.getInstance();
        apiDateFormat = DateTimeUtils.getDateFormat();
        displayDateFormat = DateTimeUtils.getDayMonthYearFormat();
        Bundle args = getArguments();
        if (args != null) {
            patient2 = args.getParcelable("X_PATIENT");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View result = inflater
                .inflate(R.layout.medical_history_general_info, container, false);
        genderSwitch = result.findViewById(R.id.gender_switch);
        // This holds a color resource id, which is passed as-is to every setTextDrawableRight
        // call.
        textColorRes = android.R.color.black;

        heightInchUnit = getString(R.string.height_inch);
        heightFtUnit = getString(R.string.height_ft);
        heightCmUnit = getString(R.string.height_cm);

        birthDateView = result.findViewById(R.id.date_of_birth);
        alcoholFrequencyView = result.findViewById(R.id.alcohol_frequency);
        smokingFrequencyView = result.findViewById(R.id.smoking_frequency);

        birthDateView.setOnClickListener(this);
        alcoholFrequencyView.setOnClickListener(this);
        smokingFrequencyView.setOnClickListener(this);

        occupationInput = result.findViewById(R.id.edtOccupation);
        smokingDetailsInput = result.findViewById(R.id.smoking_details);
        alcoholDetailsInput = result.findViewById(R.id.alcohol_details);

        heightInput = result.findViewById(R.id.height_input);
        heightInchesInput = result.findViewById(R.id.height_input_inches);
        heightInchesLabel = result.findViewById(R.id.height_inches);
        weightInput = result.findViewById(R.id.weight_input);

        heightSpinner = result.findViewById(R.id.height_spinner);
        weightSpinner = result.findViewById(R.id.weight_spinner);

        medicalReportsTitle = result.findViewById(R.id.medical_reports_title);
        medicalReportsContainer = result.findViewById(R.id.medical_reports_container);

        return result;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindProfileData();
    }

    /**
     * Runs from onViewCreated after onCreateView has found the views. It also fills
     * frequencyValues, heightUnits and weightUnits, and later methods index into these arrays.
     */
    protected void bindProfileData() {
        birthDate = patient2.getBirthday();
        birthDateView.setTextDrawableRight(apiToDisplayDate(birthDate), textColorRes);

        frequencyLabels = getResources().getStringArray(R.array.frequency_options);
        // The order matters: the index of "none" is the last one, and the details fields,
        // onDialogItemSelected and fillHealthProfile all test for it.
        frequencyValues = new String[]{"daily", "rarely", "none"};

        String alcoholFreq = healthProfile.getAlcoholUse();
        String smokeFreq = healthProfile.getTobaccoUse();

        int nValues = frequencyValues.length;
        // Stored values are matched ignoring case. A value that matches nothing leaves its index
        // at -1, its view unlabelled and its details field as the layout set it.
        for (int i = 0; i < nValues; i++) {
            if (frequencyValues[i].equalsIgnoreCase(alcoholFreq)) {
                alcoholIndex = i;
                alcoholFrequencyView.setTextDrawableRight(frequencyLabels[i], textColorRes);
                if (alcoholIndex != nValues - 1) {
                    alcoholDetailsInput.setText(healthProfile.getAlcoholUseDetails());
                    alcoholDetailsInput.setVisibility(View.VISIBLE);
                } else {
                    alcoholDetailsInput.setVisibility(View.GONE);
                }
            }
            if (frequencyValues[i].equalsIgnoreCase(smokeFreq)) {
                smokingIndex = i;
                smokingFrequencyView.setTextDrawableRight(frequencyLabels[i], textColorRes);
                if (smokingIndex != nValues - 1) {
                    smokingDetailsInput.setText(healthProfile.getTobaccoUseDetails());
                    smokingDetailsInput.setVisibility(View.VISIBLE);
                } else {
                    smokingDetailsInput.setVisibility(View.GONE);
                }
            }
        }

        // The current indexes are passed in as the picker's starting selection. The dialog tags
        // match the cases in onDialogItemSelected.
        alcoholPicker = CustomPickerDialog.newInstance(frequencyLabels, R.string.select_frequency,
                "dialog_alcohol", alcoholIndex, R.string.select, -1, false, null);
        alcoholPicker.setOnDialogItemClickedListener(this);
        smokingPicker = CustomPickerDialog.newInstance(frequencyLabels, R.string.select_frequency,
                "dialog_smoking", smokingIndex, R.string.select, -1, false, null);
        smokingPicker.setOnDialogItemClickedListener(this);

        // Position 0 is cm and 1 is ft. This is the index scheme that updateHeightFields,
        // getHeightInUnit and heightUnitListener rely on.
        heightUnits = new String[]{getString(R.string.height_cm), getString(R.string.height_ft)};
        ArrayAdapter<String> adapter = new StyledSpinnerAdapter(getActivity(),
                R.layout.simple_text_row, heightUnits);
        adapter.setDropDownViewResource(R.layout.checked_text_view_single_choice);
        heightSpinner.setAdapter(adapter);
        updateHeightFields();
        // The listener is attached only after updateHeightFields has set heightUnitIndex to 0 or
        // 1, so its first callback compares against a real position.
        heightSpinner.setOnItemSelectedListener(heightUnitListener);

        weightUnits = new String[]{getString(R.string.weight_kg), getString(R.string.weight_pound),
                getString(R.string.weight_stone)};

        adapter = new StyledSpinnerAdapter(getActivity(), R.layout.simple_text_row, weightUnits);
        adapter.setDropDownViewResource(R.layout.checked_text_view_single_choice);
        weightSpinner.setAdapter(adapter);
        // The first unit matching the stored weight unit, ignoring case, is selected. If none
        // matches, the spinner keeps its default first item.
        for (int i = 0; i < weightUnits.length; i++) {
            if (weightUnits[i].equalsIgnoreCase(healthProfile.getWeightUnit())) {
                weightSpinner.setSelection(i);
                break;
            }
        }

        occupationInput.setText(healthProfile.getOccupation());
        weightInput.setText(NumberUtils.formatNumber(healthProfile.getWeight()));

        // Only an exact "female" selects position 1; otherwise the switch stays as the layout sets
        // it.
        if ("female".equals(patient2.getGender())) {
            genderSwitch.setSelection(1);
        }

        final List<Document> medicalReports = patient2.getMedicalReports();
        final int paddingSm = getResources().getDimensionPixelSize(R.dimen.activity_margin_small);
        if (!medicalReports.isEmpty()) {
            medicalReportsTitle.setVisibility(View.VISIBLE);
            medicalReportsContainer.setVisibility(View.VISIBLE);
            for (Document report : medicalReports) {
                SpannableString spanString = new SpannableString(report.getDisplayName());
                // The span covers the whole display name. It draws in the clickable color with no
                // underline and opens the report's path when tapped.
                spanString.setSpan(new ClickableSpan() {
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                        ds.setColor(ResourceHelper
                                .getColorCompat(MedicalHistoryGeneralInfoFragment.this.getResources(),
                                        R.color.text_span_clickable));
                    }

                    @Override
                    public void onClick(View widget) {
                        IntentUtils.openUrl(widget.getContext(), report.getPath());
                    }
                }, 0, report.getDisplayName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                TextView textView = new TextView(getContext());
                textView.setPadding(paddingSm, paddingSm, paddingSm, paddingSm);
                textView.setText(spanString);
                // LinkMovementMethod is what passes touches to the ClickableSpan; without it the
                // link text does not respond.
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                FontManager.INSTANCE
                        .applyFont(textView, "OpenSans-Semibold.ttf");
                // Rows are added with no clearing first, so calling bindProfileData again on the
                // same view would add each report twice.
                medicalReportsContainer.addView(textView);
            }
        } else {
            medicalReportsTitle.setVisibility(View.GONE);
            medicalReportsContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.date_of_birth:
                final Calendar c = Calendar.getInstance();
                int yearIn = c.get(Calendar.YEAR);
                int monthIn = c.get(Calendar.MONTH);
                int dayIn = c.get(Calendar.DAY_OF_MONTH);
                // The dialog is created once with today's date and then reused, so it reopens on
                // the date last picked in it.
                if (birthDatePicker == null) {
                    birthDatePicker = new DatePickerDialog(getContext(), dateSetListener, yearIn,
                            monthIn, dayIn);
                }
                birthDatePicker.show();
                break;
            case R.id.alcohol_frequency:
                // The isVisible check stops a second tap from stacking another copy of the picker
                // while one is showing.
                if (alcoholPicker != null && !alcoholPicker.isVisible()) {
                    alcoholPicker.showAllowingStateLoss(getChildFragmentManager(), "dialog_alcohol");
                }
                break;
            case R.id.smoking_frequency:
                if (smokingPicker != null && !smokingPicker.isVisible()) {
                    smokingPicker.showAllowingStateLoss(getChildFragmentManager(), "dialog_smoking");
                }
                break;
        }
    }

    /**
     * which indexes frequencyLabels and frequencyValues, because both pickers were built from
     * frequencyLabels.
     */
    @Override
    public void onDialogItemSelected(int which, String dialogTag, String selectedValue) {
        final int lastValueIndex = frequencyValues.length - 1;
        switch (dialogTag) {
            case "dialog_alcohol":
                alcoholIndex = which;
                alcoholFrequencyView.setTextDrawableRight(frequencyLabels[alcoholIndex], textColorRes);
                if (which != lastValueIndex) {
                    // Focus moves to the details field only when it first appears, so switching
                    // between two non-"none" choices leaves focus and typed text where they are.
                    if (alcoholDetailsInput.getVisibility() != View.VISIBLE) {
                        alcoholDetailsInput.setVisibility(View.VISIBLE);
                        alcoholDetailsInput.requestFocus();
                    }
                } else {
                    alcoholDetailsInput.setVisibility(View.GONE);
                }
                break;
            case "dialog_smoking":
                smokingIndex = which;
                smokingFrequencyView.setTextDrawableRight(frequencyLabels[smokingIndex], textColorRes);
                if (which != lastValueIndex) {
                    if (smokingDetailsInput.getVisibility() != View.VISIBLE) {
                        smokingDetailsInput.setVisibility(View.VISIBLE);
                        smokingDetailsInput.requestFocus();
                    }
                } else {
                    smokingDetailsInput.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public void onDialogItemNegative(int requestCode, String dialogTag) {
        // ignore
    }

    /**
     * Styles both the closed spinner and its dropdown rows with the bold font, the darker gray
     * color and a fixed text size.
     */
    private static class StyledSpinnerAdapter extends ArrayAdapter<String> {

        private int grayTextColor;

        StyledSpinnerAdapter(Context context, int resource,
                             String[] objects) {
            super(context, resource, objects);
            grayTextColor = ResourceHelper.getColorCompat(context.getResources(), R.color.gray_darker);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getDropDownView(position, convertView, parent);
            FontManager.INSTANCE
                    .applyFont(view, "OpenSans-Bold.ttf");
            view.setTextColor(grayTextColor);
            // getDimension returns pixels, so the size is set in COMPLEX_UNIT_PX to avoid scaling
            // it a second time.
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getContext().getResources().getDimension(R.dimen.text_size_default_36));
            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            // Only the closed spinner text is aligned to the bottom centre; dropdown rows keep the
            // layout's gravity.
            view.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            FontManager.INSTANCE
                    .applyFont(view, "OpenSans-Bold.ttf");
            view.setTextColor(grayTextColor);
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getContext().getResources().getDimension(R.dimen.text_size_default_36));
            return view;
        }
    }
}
