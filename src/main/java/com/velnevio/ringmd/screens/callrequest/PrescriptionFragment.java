/*
 * Edits a prescription as a vertical stack of medication rows, each a MedicationEditView followed
 * by its own divider view. Rows come from the medications passed to newInstance, with one blank
 * row when none are given, and the add button appends another blank row. getPrescriptionState and
 * getMedications read the rows back from the container so the host can check and collect them.
 */
package com.velnevio.ringmd.screens.callrequest;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.velnevio.ringmd.customview.MedicationEditView;
import com.velnevio.ringmd.datamodel.model.Medication;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class PrescriptionFragment extends BaseFragment implements View.OnClickListener {

    private LinearLayout medicationsContainer;

    public PrescriptionFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View mainView = inflater.inflate(R.layout.doctor_prescription_fragment, container, false);

        getActivity().setTitle(R.string.prescription_title);

        medicationsContainer = (LinearLayout) mainView.findViewById(R.id.medications_container);

        Button addMedicationBtn = (Button) mainView.findViewById(R.id.add_medication_btn);
        addMedicationBtn.setOnClickListener(this);

        if(getArguments() != null) {
            // The key matches the one newInstance writes; a missing or empty list gives a single
            // blank row.
            ArrayList<Medication> inputPrescription = getArguments().getParcelableArrayList("InputPrescriptionFragment");
            if(inputPrescription != null && !inputPrescription.isEmpty()) {
                for(Medication med : inputPrescription) {
                    addMedicationRow(med);
                }
            } else {
                addMedicationRow(null);
            }
        } else {
            addMedicationRow(null);
        }

        return mainView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        medicationsContainer = null;
    }

    @Override
    public void onClick(View v) {
        addMedicationRow(null);
    }

    /**
     * The divider is inflated straight into the container after the row, so at that moment it is
     * the last child, and it is handed to the row it belongs to.
     */
    private void addMedicationRow(Medication med) {
        MedicationEditView medView = new MedicationEditView(getContext());
        medView.setMedication(med);
        medicationsContainer.addView(medView);

        LayoutInflater.from(getContext()).inflate(R.layout.big_divider, medicationsContainer, true);
        medView.setDivider(medicationsContainer.getChildAt(medicationsContainer.getChildCount() - 1));
    }

    /**
     * Returns 0 when no row has input, 1 when the first non-empty row is invalid, and 2 when that
     * row is valid; rows after it are not checked. Example: blank, valid, invalid rows give 2, and
     * divider children are skipped by the type check.
     */
    public int getPrescriptionState() {
        if(medicationsContainer == null) {
            return 0;
        }

        int count = medicationsContainer.getChildCount();
        int emptyRows = 0;

        for(int i = 0; i < count; i++) {
            View child = medicationsContainer.getChildAt(i);
            if(child instanceof MedicationEditView) {
                MedicationEditView medView = (MedicationEditView) child;
                if(medView.isEmpty()) {
                    if(++emptyRows == count) {
                        return 0;
                    }
                } else {
                    return medView.isInputValid() ? 2 : 1;
                }
            }
        }

        return 0;
    }

    /**
     * Collects, in screen order, only rows that are both valid and non-empty; returns null if the
     * view is gone and an empty list if no row qualifies.
     */
    public List<Medication> getMedications() {
        if(medicationsContainer == null) {
            return null;
        }

        int count = medicationsContainer.getChildCount();
        List<Medication> meds = new ArrayList<>();
        for(int i = 0; i < count; i++) {
            View child = medicationsContainer.getChildAt(i);
            if(child instanceof MedicationEditView) {
                MedicationEditView medView = (MedicationEditView) child;
                if(medView.isInputValid() && !medView.isEmpty()) {
                    meds.add(medView.getMedication());
                }
            }
        }

        return meds;
    }

    /**
     * A null list leaves the arguments unset, which onCreateView treats like an empty list, giving
     * one blank row; any other List type is copied because the Bundle stores an ArrayList.
     */
    public static PrescriptionFragment newInstance(List<Medication> medications) {
        PrescriptionFragment fragment = new PrescriptionFragment();
        if(medications != null) {
            Bundle args = new Bundle();
            if(medications instanceof ArrayList) {
                args.putParcelableArrayList("InputPrescriptionFragment", (ArrayList<Medication>) medications);
            } else {
                args.putParcelableArrayList("InputPrescriptionFragment", new ArrayList<>(medications));
            }
            fragment.setArguments(args);
        }

        return fragment;
    }
}
