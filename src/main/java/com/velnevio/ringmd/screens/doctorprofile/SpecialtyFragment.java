/*
 * Lets a provider pick specialties at one level from a checkable list loaded through
 * ReferenceDataLoader. newInstance stores the level, the provider and the page title in the
 * arguments, and onCreate reads them back. createContentView wires up the list and starts the
 * load, showing a progress bar until the callback shows either the list or an empty message. When
 * results arrive, entries the provider already has at this level are checked. Each tap then adds
 * the tapped entry to, or removes it from, the provider's specialties, which the host reads back
 * through getProvider. On failure, a toast is shown and the listener is told to close.
 */
package com.velnevio.ringmd.screens.doctorprofile;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.api.ReferenceDataLoader;
import app.api.RequestCallback;

import com.velnevio.ringmd.datamodel.model.doctor.Speciality;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseOptionsScreen;

import java.util.ArrayList;
import java.util.List;

public class SpecialtyFragment extends BaseOptionsScreen implements AdapterView.OnItemClickListener {
    private int level;
    private ListView specialtiesList;
    private ArrayAdapter<Speciality> adapter;
    private List<Speciality> specialties;
    private Provider provider;
    private String pageTitle;
    private ProgressBar progressBar;
    private TextView emptyView;
    private RequestCallback<List<Speciality>> specialtiesCallback = new RequestCallback<List<Speciality>>() {
        @Override
        public void onSuccess(List<Speciality> response, boolean isRequestFinish) {
            // The callback may fire after the screen is gone, so results are applied only while it
            // is still showing.
            if (stillShowing()) {
                // An empty response shows the empty message instead of the list.
                updateVisibility(false, response.isEmpty());
                specialties = response;
                adapter = new ArrayAdapter<>(getActivity(), R.layout.specialty_item_layout, specialties);
                specialtiesList.setAdapter(adapter);
                // Each response entry equal to one of the provider's specialties at this level is
                // checked by its position. For example, if the response is [A, B, C] and the
                // provider has C, row 2 is checked.
                ArrayList<Speciality> providerSpecialties = provider.getSpecialties(level);
                if (providerSpecialties != null) {
                    for (int i = 0; i < response.size(); i++) {
                        Speciality responseSpecialty = response.get(i);
                        for (Speciality providerSpecialty : providerSpecialties) {
                            if (responseSpecialty.equals(providerSpecialty)) {
                                specialtiesList.setItemChecked(i, true);
                                break;
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onFailure(String reason) {
            if (stillShowing()) {
                updateVisibility(false, true);
                Toast.makeText(getActivity(), reason, Toast.LENGTH_LONG).show();
                if (listener != null) {
                    listener.onCloseClicked();
                }
            }
        }
    };

    private void loadSpecialties() {
        updateVisibility(true, false);
        List<String> filteredSpecialties = new ArrayList<>();
        // For a practitioner at any level other than 1, the non-empty groups of their level-1
        // specialties are passed as the filter. In every other case, the filter list stays empty.
        if (Provider.isPractitioner(provider) && level != 1) {
            for (Speciality speciality : provider.getSpecialties(1)) {
                if (!TextUtils.isEmpty(speciality.getGroup())) {
                    filteredSpecialties.add(speciality.getGroup());
                }
            }
        }
        ReferenceDataLoader.loadFilteredSpecialities(level, 1, Integer.MAX_VALUE,
                filteredSpecialties, specialtiesCallback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The arguments are read without a null check, so the fragment must be created through
        // newInstance.
        level = args.getInt("KEY_LEVEL");
        provider = args.getParcelable("X_PROVIDER");
        pageTitle = args.getString("X_PAGE_TITLE");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        progressBar = null;
        specialtiesList = null;
        emptyView = null;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        Speciality spec = specialties.get(pos);
        // By the time onItemClick runs, the list has already toggled the row's checked state. A
        // row that is now checked is added and a row that is now unchecked is removed.
        if(specialtiesList.isItemChecked(pos)){
            provider.getSpecialties().add(spec);
        }else{
            provider.getSpecialties().remove(spec);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        setTitle(pageTitle);
        setBottomBarText(R.string.select);
    }

    public Provider getProvider(){
        return provider;
    }

    static public SpecialtyFragment newInstance(int level, Provider provider, String pageTitle){
        SpecialtyFragment fragment = new SpecialtyFragment();
        Bundle args = new Bundle();
        args.putInt("KEY_LEVEL", level);
        args.putParcelable("X_PROVIDER", provider);
        args.putString("X_PAGE_TITLE", pageTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = (FrameLayout)inflater.inflate(R.layout.fragment_select_speciaties, container, false);
        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        specialtiesList = (ListView)view.findViewById(R.id.specialties_list);
        specialtiesList.setOnItemClickListener(this);
        emptyView = (TextView)view.findViewById(R.id.empty);

        // The load starts each time the content view is created, so a recreated view fetches the
        // list again.
        loadSpecialties();

        return view;
    }

    private void updateVisibility(boolean showProgress, boolean showEmpty) {
        // Exactly one of the three views is visible: the progress bar while loading, otherwise the
        // empty message if there is nothing to show, otherwise the list.
        progressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        specialtiesList.setVisibility(!showProgress && !showEmpty ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(!showProgress && showEmpty ? View.VISIBLE : View.GONE);
    }
}
