/*
 * Hosts a provider search list for one specialty: it adds the list fragment, then reads the
 * specialty (as JSON), sort, match mode, country and language from the launching intent and hands
 * them to the fragment as filters.
 */
package com.velnevio.ringmd.screens.doctorslist;

import android.os.Bundle;
import android.view.Menu;

import com.google.gson.Gson;
import com.velnevio.ringmd.datamodel.model.doctor.Speciality;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;

public class ProvidersBySpecialtyActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_providers_by_specialty);

        SearchDoctorListFragment listFragment = SearchDoctorListFragment.newInstance();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.list_providers_frame, listFragment)
                .commitAllowingStateLoss();
        // Without extras no specialty is set, the title is left as is, and the specialty filter
        // becomes -1.
        Bundle bundle = getIntent().getExtras();
        Speciality speciality = null;
        if (bundle != null) {
            // the speciality is passed as JSON
            String value = bundle.getString("X_SPECIALTY");
            speciality = new Gson().fromJson(value, Speciality.class);
            listFragment.setSpeciality(speciality);
            setTitle(speciality.getDisplayName());
        }
        // Sort defaults to best match when the caller gives none.
        String sortBy = getIntent().getStringExtra("sort_by");
        if (sortBy == null) {
            sortBy = "best_match";
        }
        String searchBy = getIntent().getStringExtra("search_by");
        // Missing country or language extras become 0, not the -1 the base list fragment starts
        // with.
        int cid = getIntent().getIntExtra("country_id", 0);
        int lid = getIntent().getIntExtra("language_id", 0);
        listFragment.setMatchBy(searchBy);
        // The extra filter is always -1 here; only country, language, specialty and sort come from
        // the intent.
        listFragment.setFilters(cid, lid, speciality != null ? speciality.getId() : -1, -1, sortBy);
        listFragment.setMatchBy(searchBy);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items of its own.
        return true;
    }
}
