/*
 * Runs provider searches by free text or by a chosen specialty on top of
 * BaseProvidersListFragment. Callers set the specialty and the match type through setters.
 * fetchProviders turns the specialty into specialityId before handing off to the base request, and
 * answers with an empty list when there is nothing to search for.
 */
package com.velnevio.ringmd.screens.doctorslist;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.api.RequestFacade;
import app.api.RequestCallback;

import com.velnevio.ringmd.datamodel.model.doctor.Speciality;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.evideodoc.R;

import java.util.ArrayList;
import java.util.List;

public class SearchDoctorListFragment extends BaseProvidersListFragment {

    public static SearchDoctorListFragment newInstance() {

        SearchDoctorListFragment searchDoctorListFragment = new SearchDoctorListFragment();
        return searchDoctorListFragment;
    }

    private Speciality speciality;

    public void setSpeciality(Speciality speciality) {
        this.speciality = speciality;
    }

    @Override
    public int getLayoutId() {
        return R.layout.search_doctor_list_layout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (v != null) {
            emptyView = (TextView)v.findViewById(R.id.empty);
        }
        // The page size comes from the request pool limit each time the view is created.
        pageSize = RequestFacade.getPoolLimit();
        return v;
    }

    public void setMatchBy(String matchBy) {
        // The match type is kept in the inherited listType field.
        this.listType = matchBy;
    }

    @Override
    protected void fetchProviders(RequestCallback<List<Provider>> callback) {
        // Recomputed on every fetch, so clearing the specialty with setSpeciality(null) makes the
        // next request use id -1.
        if (speciality != null) {
            specialityId = speciality.getId();
        } else {
            specialityId = -1;
        }
        // nothing to search for: report an empty result without a request
        if (TextUtils.isEmpty(filter) && specialityId < 0) {
            callback.onSuccess(new ArrayList<Provider>(), true);
        } else {
            super.fetchProviders(callback);
        }
    }
}
