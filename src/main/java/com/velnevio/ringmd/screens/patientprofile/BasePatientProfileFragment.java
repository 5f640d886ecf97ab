/*
 * Loads the patient and its health profile for a profile screen, taking the saved state first and
 * the fragment arguments second, both under the "X_PATIENT" key. If the patient or its health
 * profile is missing, it shows an error toast and finishes the host activity. When state is saved,
 * the subclass writes its form into the health profile through fillHealthProfile, and then the
 * patient is stored again under the same key.
 */
package com.velnevio.ringmd.screens.patientprofile;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.velnevio.ringmd.datamodel.model.patient.HealthProfile;
import com.velnevio.ringmd.datamodel.model.user.Patient;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseFragment;

public abstract class BasePatientProfileFragment extends BaseFragment {

    protected Patient patient;
    protected HealthProfile healthProfile;

    public abstract void fillHealthProfile(HealthProfile healthProfile);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        if (savedInstanceState != null) {
            patient = savedInstanceState.getParcelable("X_PATIENT");
            if(patient!=null) healthProfile = patient.getHealthProfile();
        }
        // This runs after the fallback to arguments, so it fires only when neither the saved state
        // nor the arguments held a patient with a health profile.
        if(patient == null || healthProfile == null){
            Activity activity = getActivity();
            Toast.makeText(activity, R.string.error_parsing_data, Toast.LENGTH_LONG).show();
            activity.finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        fillHealthProfile(healthProfile);
        outState.putParcelable("X_PATIENT", patient);
    }

}
