/*
 * Lists the specialties passed in its arguments and opens the providers-by-specialty screen for
 * the one tapped. The chosen Speciality goes to ProvidersBySpecialtyActivity as a Gson JSON
 * string, together with fixed search and sort extras.
 */
package com.velnevio.ringmd.screens.doctorslist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.velnevio.ringmd.datamodel.model.doctor.Speciality;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseFragment;
import com.velnevio.ringmd.screens.doctorslist.adapter.SpecialityAdapter;

import java.util.ArrayList;
import java.util.List;

public class SpecialitySearchFragment extends BaseFragment {
    private SpecialityAdapter adapter;
    private ListView listView;
    private List<Speciality> specialities;

    public static SpecialitySearchFragment newInstance(List<Speciality> specialities) {
        SpecialitySearchFragment fragment = new SpecialitySearchFragment();
        Bundle args = new Bundle();
        // The list is cast to ArrayList for the bundle, so callers must pass an ArrayList instance
        // or the cast throws.
        args.putParcelableArrayList("specialities", (ArrayList) specialities);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, specialities stays null and is handed to the adapter as it is.
        if (getArguments() != null) {
            specialities = getArguments().getParcelableArrayList("specialities");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The context comes from container, so a null container throws here. It is captured as
        // final for use in the click listener.
        final Context context = container.getContext();
        View view = inflater.inflate(R.layout.fragment_search_speciality, container, false);
        adapter = new SpecialityAdapter(context, specialities);
        adapter.setSpecialities(specialities);
        listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // The row item is cast to Speciality, and a null item is ignored.
                Speciality speciality = (Speciality) a.getItemAtPosition(position);
                if (speciality != null) {
                    Intent intent = new Intent(context, ProvidersBySpecialtyActivity.class);
                    // The receiving screen gets the specialty as JSON rather than as a Parcelable,
                    // with search_by "name" and sort_by "best_match" on every tap.
                    intent.putExtra("X_SPECIALTY", new Gson().toJson(speciality));
                    intent.putExtra("search_by", "name");
                    intent.putExtra("sort_by", "best_match");
                    startActivity(intent);
                }
            }
        });
        return view;
    }
}
