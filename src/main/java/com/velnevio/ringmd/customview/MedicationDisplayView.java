/*
 * Shows one medication as labelled rows in a vertical LinearLayout built from the
 * medication_layout resource. Every constructor runs init, which inflates that layout into this
 * view and caches its TextViews. setMedication then fills each title/value pair from a Medication.
 * When a value is empty, the pair is either hidden or shown with the no_content placeholder,
 * depending on hideEmpty. setOrder writes a separate position number and does not depend on
 * setMedication.
 */
package com.velnevio.ringmd.customview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.NumberUtils;

import com.velnevio.ringmd.datamodel.model.Medication;
import com.velnevio.ringmd.evideodoc.R;

/**
 * Compound view whose TextView fields all point into the inflated layout, so none of them is
 * usable before init has run.
 */
public class MedicationDisplayView extends LinearLayout {

    private TextView mOrderTxt;
    private TextView mMedicineTxt;
    /**
     * Most value fields below have a matching title field. The two are hidden together, so a label
     * never shows without its value.
     */
    private TextView mCompanyTitleTxt;
    private TextView mCompanyTxt;
    private TextView mIngredientsTitleTxt;
    private TextView mIngredientsTxt;
    private TextView mQuantityTitleTxt;
    private TextView mQuantityTxt;
    private TextView mDoseTitleTxt;
    private TextView mDoseTxt;
    private TextView mDoseFrequencyTitleTxt;
    private TextView mDoseFrequencyTxt;
    private TextView mRouteOfAdminTitleTxt;
    private TextView mRouteOfAdminTxt;
    private TextView mDoseFormsTitleTxt;
    private TextView mDoseFormsTxt;
    private TextView mNotesTitleTxt;
    private TextView mNotesTxt;

    public MedicationDisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MedicationDisplayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public MedicationDisplayView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Inflating with this as the root attaches the layout's children directly to this view. That
     * is why the findViewById lookups that follow can find them. The lookups must come after the
     * inflate, or they would return null.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.medication_layout, this);
        setOrientation(LinearLayout.VERTICAL);
        // Adds padding only at the bottom, sized by the list_item_padding_large dimension, to
        // separate stacked instances.
        setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.list_item_padding_large));
        mOrderTxt = (TextView)findViewById(R.id.order);
        mMedicineTxt = (TextView)findViewById(R.id.medication_title);
        mCompanyTitleTxt = (TextView)findViewById(R.id.medication_company_title);
        mCompanyTxt = (TextView)findViewById(R.id.medication_company);
        mIngredientsTitleTxt = (TextView)findViewById(R.id.medication_ingredients_title);
        mIngredientsTxt = (TextView)findViewById(R.id.medication_ingredients);
        mQuantityTitleTxt = (TextView)findViewById(R.id.quantity_title);
        mQuantityTxt = (TextView)findViewById(R.id.quantity);
        mDoseTitleTxt = (TextView)findViewById(R.id.dose_title);
        mDoseTxt = (TextView)findViewById(R.id.dose);
        mDoseFrequencyTitleTxt = (TextView)findViewById(R.id.dose_frequency_title);
        mDoseFrequencyTxt = (TextView)findViewById(R.id.dose_frequency);
        mRouteOfAdminTitleTxt = (TextView)findViewById(R.id.route_of_admin_title);
        mRouteOfAdminTxt = (TextView)findViewById(R.id.route_of_admin);
        mDoseFormsTitleTxt = (TextView)findViewById(R.id.dose_forms_title);
        mDoseFormsTxt = (TextView)findViewById(R.id.dose_forms);
        mNotesTitleTxt = (TextView)findViewById(R.id.notes_title);
        mNotesTxt = (TextView)findViewById(R.id.notes);
    }

    /**
     * Sets text and visibility for every row. With hideEmpty false, empty values show the
     * placeholder; with it true, their title and value are set to GONE. includeDoses decides
     * whether the dose and frequency rows are considered at all.
     */
    public void setMedication(Medication medication, boolean includeDoses, boolean hideEmpty) {

        // Placeholder shown in place of any empty value when hideEmpty is false.
        String noContent = getContext().getString(R.string.no_content);

        Medication.Medicine medicine = medication.getMedicine();
        if (medicine != null) {
            mMedicineTxt.setText(medicine.getName());
            if (!TextUtils.isEmpty(medicine.getCompanyName())) {
                mCompanyTxt.setText(medicine.getCompanyName());
            } else {
                if (hideEmpty) {
                    mCompanyTitleTxt.setVisibility(View.GONE);
                    mCompanyTxt.setVisibility(View.GONE);
                } else {
                    mCompanyTxt.setText(noContent);
                }
            }
            if (!TextUtils.isEmpty(medicine.getActiveIngredients())) {
                mIngredientsTxt.setText(medicine.getActiveIngredients());
            } else {
                if (hideEmpty) {
                    mIngredientsTitleTxt.setVisibility(View.GONE);
                    mIngredientsTxt.setVisibility(View.GONE);
                } else {
                    mIngredientsTxt.setText(noContent);
                }
            }
        } else {
            // With no medicine, the name shows the placeholder. The company and ingredient pairs
            // are hidden whatever hideEmpty says, since there is nothing to read them from.
            mMedicineTxt.setText(noContent);
            mIngredientsTitleTxt.setVisibility(View.GONE);
            mIngredientsTxt.setVisibility(View.GONE);
            mCompanyTitleTxt.setVisibility(View.GONE);
            mCompanyTxt.setVisibility(View.GONE);
        }

        if (includeDoses) {
            // A dose needs both a positive amount and a non-empty unit. For example, amount 2 with
            // unit mg gives the formatted amount, a space, then mg. A zero amount or a missing
            // unit counts as empty.
            if ((medication.getAmount() > 0) && (!TextUtils.isEmpty(medication.getUnit()))) {
                mDoseTxt.setText(String.format("%s %s", NumberUtils.formatNumber(medication.getAmount()), medication.getUnit()));
                mDoseTitleTxt.setVisibility(View.VISIBLE);
                mDoseTxt.setVisibility(View.VISIBLE);
            } else {
                if (hideEmpty) {
                    mDoseTitleTxt.setVisibility(View.GONE);
                    mDoseTxt.setVisibility(View.GONE);
                } else {
                    mDoseTxt.setText(noContent);
                }
            }
            // Joins the frequency entries with a comma and a space, so {"morning", "night"}
            // becomes "morning, night". An empty array yields an empty string, which is treated as
            // no value. The array is read for its length, so it must not be null.
            StringBuilder sb = new StringBuilder();
            String[] doseFrequency = medication.getDoseFrequency();
            for (int i = 0; i < doseFrequency.length; i++) {
                sb.append(doseFrequency[i]);
                if (i < doseFrequency.length - 1) {
                    sb.append(", ");
                }
            }
            String doseFrequencyStr = sb.toString();
            if (!TextUtils.isEmpty(doseFrequencyStr)) {
                mDoseFrequencyTxt.setText(doseFrequencyStr);
                mDoseFrequencyTitleTxt.setVisibility(View.VISIBLE);
                mDoseFrequencyTxt.setVisibility(View.VISIBLE);
            } else {
                if (hideEmpty) {
                    mDoseFrequencyTitleTxt.setVisibility(View.GONE);
                    mDoseFrequencyTxt.setVisibility(View.GONE);
                } else {
                    mDoseFrequencyTxt.setText(noContent);
                }
            }
        } else {
            // When doses are excluded, both dose pairs are hidden regardless of hideEmpty.
            mDoseTitleTxt.setVisibility(View.GONE);
            mDoseTxt.setVisibility(View.GONE);
            mDoseFrequencyTitleTxt.setVisibility(View.GONE);
            mDoseFrequencyTxt.setVisibility(View.GONE);
        }

        // Only a positive quantity counts as a value. For example, 30 and tablets display as "30
        // tablets". Zero or a negative number is treated as empty.
        if (medication.getQuantity() > 0) {
            mQuantityTxt.setText(TextUtils.concat(String.valueOf(medication.getQuantity()), " ", medication.getQuantityUnit()));
        } else {
            if (hideEmpty) {
                mQuantityTitleTxt.setVisibility(View.GONE);
                mQuantityTxt.setVisibility(View.GONE);
            } else {
                mQuantityTxt.setText(noContent);
            }
        }

        // Dose form, route and notes below follow the same rule: a non-empty string is shown as
        // is, and otherwise the pair is hidden or given the placeholder.
        if (!TextUtils.isEmpty(medication.getDoseForm())) {
            mDoseFormsTxt.setText(medication.getDoseForm());
        } else {
            if (hideEmpty) {
                mDoseFormsTitleTxt.setVisibility(View.GONE);
                mDoseFormsTxt.setVisibility(View.GONE);
            } else {
                mDoseFormsTxt.setText(noContent);
            }
        }

        if (!TextUtils.isEmpty(medication.getRouteOfAdmin())) {
            mRouteOfAdminTxt.setText(medication.getRouteOfAdmin());
        } else {
            if (hideEmpty) {
                mRouteOfAdminTitleTxt.setVisibility(View.GONE);
                mRouteOfAdminTxt.setVisibility(View.GONE);
            } else {
                mRouteOfAdminTxt.setText(noContent);
            }
        }

        if (!TextUtils.isEmpty(medication.getNotes())) {
            mNotesTxt.setText(medication.getNotes());
        } else {
            if (hideEmpty) {
                mNotesTitleTxt.setVisibility(View.GONE);
                mNotesTxt.setVisibility(View.GONE);
            } else {
                mNotesTxt.setText(noContent);
            }
        }
    }

    /**
     * Writes the number as plain decimal text, so 3 shows as "3". It can be called before or after
     * setMedication.
     */
    public void setOrder(int order) {
        mOrderTxt.setText(String.valueOf(order));
    }
}
