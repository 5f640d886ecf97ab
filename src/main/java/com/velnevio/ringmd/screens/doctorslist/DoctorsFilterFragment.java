/*
 * Builds the provider filter screen. It reads the current filter ids, sort key and role from its
 * arguments and loads the reference search options once. It then shows them as four expandable
 * groups through FilterExpandableAdapter: specialties, sub-specialties, languages and sort order.
 * The loaded specialties are split by role into a level-1 list and a level-2 list, and an "all"
 * placeholder is placed first in each choosable list. The selected*Id and selectedSortBy methods
 * turn the adapter's chosen positions back into ids and sort keys.
 */
package com.velnevio.ringmd.screens.doctorslist;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.api.ReferenceDataLoader;
import app.api.RequestCallback;
import com.velnevio.ringmd.application.SessionManager;

import com.velnevio.ringmd.customview.RingCheckedTextView;
import com.velnevio.ringmd.datamodel.model.SearchOption;
import com.velnevio.ringmd.datamodel.model.doctor.Speciality;
import com.velnevio.ringmd.datamodel.model.user.Country;
import com.velnevio.ringmd.datamodel.model.user.Language;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseOptionsScreen;
import com.velnevio.ringmd.screens.doctorslist.adapter.FilterExpandableAdapter;

import java.util.ArrayList;
import java.util.List;

public class DoctorsFilterFragment extends BaseOptionsScreen implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {

    private static final String X_COUNTRY_ID = "country_id";
    private static final String X_LANGUAGE_ID = "language_id";
    private static final String X_SPECIALITY_ID = "specialty_id";
    private static final String X_SUB_SPECIALITY_ID = "sub_specialty_id";
    private static final String X_SORT_BY = "sort_by";
    private static final String X_ROLE = "role";

    /**
     * Packs the current filter state into the arguments so onCreate can rebuild it. An id with no
     * match in the loaded lists later leaves its position at 0, which is the "all" entry where a
     * placeholder was added.
     */
    public static DoctorsFilterFragment newInstance(int countryId, int langId, int specialityId, int subSpecialityId, String sortBy, String role){
        DoctorsFilterFragment fragment = new DoctorsFilterFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(X_COUNTRY_ID, countryId);
        bundle.putInt(X_LANGUAGE_ID, langId);
        bundle.putInt(X_SPECIALITY_ID, specialityId);
        bundle.putInt(X_SUB_SPECIALITY_ID, subSpecialityId);
        bundle.putString(X_SORT_BY, sortBy);
        bundle.putString(X_ROLE, role);
        fragment.setArguments(bundle);
        return fragment;
    }

    private String   role;
    private int      countryId;
    private int      languageId;
    private int      specialtyId;
    private int      subSpecialtyId;
    private User user;

    /**
     * These are positions within the displayed lists, not ids. They start at 0 and are only
     * overwritten when a matching id or key is found, so a missing match selects the first entry.
     */
    private int      countryIndex;
    private int      languageIndex;
    private int      specialtyIndex;
    private int      subSpecialtyIndex;
    private String   sortBy;
    private int      sortIndex;
    private SearchOption searchOption;
    private List<Speciality> specialties;
    /**
     * Holds the role's level-2 specialties in full so loadSubSpecialityNames can filter them again
     * whenever the chosen specialty changes. subSpecialties holds the filtered list currently
     * shown, with its "all" entry at position 0.
     */
    private List<Speciality> specialtiesLevel2;
    private List<Speciality> subSpecialties;

    /**
     * Sort keys in the order the sort group lists its names. selectedSortBy reads this array at
     * the chosen position, so each sort-name resource array must line up with it entry for entry.
     */
    private String[] sortOptions = new String[]{"best_match", "lowest_price", "highest_price", "name_asc", "name_desc"};

    private FilterExpandableAdapter filterAdapter;
    private ExpandableListView sortFilterList;
    private ProgressBar progressBar;


    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.doctor_filter_layout, container, false);

        sortFilterList = (ExpandableListView) layout.findViewById(R.id.doctor_sortfilter_list);
        sortFilterList.setOnChildClickListener(this);
        sortFilterList.setOnGroupClickListener(this);

        progressBar = (ProgressBar) layout.findViewById(R.id.progressBar);

        return layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        countryId = bundle.getInt(X_COUNTRY_ID);
        languageId = bundle.getInt(X_LANGUAGE_ID);
        specialtyId = bundle.getInt(X_SPECIALITY_ID);
        subSpecialtyId = bundle.getInt(X_SUB_SPECIALITY_ID);
        sortBy = bundle.getString(X_SORT_BY);
        // Defaulting to an empty string keeps role non-null, since it is later used as
        // role.equals(...) and as a switch subject, both of which throw on null.
        role = bundle.getString(X_ROLE, "");
        // The session user only decides, in bindFilterOptions, which favorites sort list to show
        // when role is neither doctor nor practitioner.
        user = SessionManager.getInstance(getActivity()).getCurrentUser();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(R.string.filters);
        setBottomBarText(R.string.apply);

        loadSearchOptions();
    }

    private void loadSearchOptions() {
        // A non-null searchOption means an earlier load already built the specialty lists, so the
        // view is rebound without another request.
        if(searchOption != null) {
            bindFilterOptions();
        } else {
            progressBar.setVisibility(View.VISIBLE);
            ReferenceDataLoader.loadSearchOption(new RequestCallback<SearchOption>() {
                @Override
                public void onSuccess(SearchOption searchOpt, boolean isRequestFinish) {
                    // Nothing is touched unless stillShowing() reports true, so a late response
                    // cannot update a discarded view.
                    if(stillShowing()) {
                        searchOption = searchOpt;

                        // Inserts the "all languages" entry at position 0 of the loaded list
                        // itself. Language positions in the adapter then equal positions in
                        // searchOption.getLanguages(), as selectedLanguageId expects.
                        searchOption.getLanguages().add(0, Language.getDummyLanguage(getString(R.string.all_languages)));
                        // first add dummy speciality
                        Speciality dummySpeciality = Speciality.getDummySpeciality(getString(R.string.all_specialties));
                        specialties = new ArrayList<Speciality>();
                        specialties.add(dummySpeciality);

                        // prepare Specialities List
                        specialtiesLevel2 = new ArrayList<Speciality>();
                        for (Speciality speciality : searchOption.getSpecialties()) {
                            // Only entries whose role equals this screen's role are kept. Level 1
                            // feeds the specialty group, level 2 feeds the sub-specialty source,
                            // and any other level is ignored.
                            if (role.equals(speciality.getRole())) {
                                switch (speciality.getLevel()) {
                                    case 1:
                                        specialties.add(speciality);
                                        break;
                                    case 2:
                                        specialtiesLevel2.add(speciality);
                                }
                            }
                        }

                        bindFilterOptions();

                        progressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(String message) {
                    if(stillShowing()) {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    private void bindFilterOptions() {
        int index = 0;

        String[] countryNames = new String[searchOption.getCountries().size()];
        index = 0;
        for(Country option : searchOption.getCountries()) {
            countryNames[index] = option.getName();

            // The last country whose id matches wins. Without a match countryIndex keeps its
            // earlier value.
            if(option.getId() == countryId) {
                countryIndex = index;
            }
            ++index;
        }

        String[] languageNames = new String[searchOption.getLanguages().size()];
        index = 0;
        for(Language option : searchOption.getLanguages()) {
            languageNames[index] = option.getEnglishName();

            if(option.getId() == languageId) {
                languageIndex = index;
            }
            ++index;
        }

        // Specialties options
        String[] specNames = new String[specialties.size()];
        index = 0;
        for(Speciality option : specialties) {
            specNames[index] = option.getDisplayName();

            if(option.getId() == specialtyId) {
                specialtyIndex = index;
            }
            ++index;
        }

        // Uses the specialty position just found, so for non-doctor roles the sub-specialty list
        // is already narrowed to that specialty's group.
        String[] subSpecNames = loadSubSpecialityNames(specialtyIndex, subSpecialtyId);

        String[] sortNames;
        // The sort labels depend on role. Any role other than doctor or practitioner gets a
        // favorites list, chosen by whether the session user is a provider.
        switch (role) {
            case "doctor":
                sortNames = getResources().getStringArray(R.array.doctor_sort_options);
                break;
            case "practitioner":
                sortNames = getResources().getStringArray(R.array.practitioner_sort_options);
                break;
            default:
                if (Provider.isProvider(user)) {
                    sortNames = getResources().getStringArray(R.array.favorites_sort_options_provider);
                } else {
                    sortNames = getResources().getStringArray(R.array.favorites_sort_options);
                }
        }

        // Scans the keys from the end; for sortBy "name_asc" it stops at i = 3. An unknown or
        // empty key leaves sortIndex unchanged.
        if(!TextUtils.isEmpty(sortBy)) {
            for(int i = sortOptions.length -1; i >= 0; --i) {
                if(sortOptions[i].equals(sortBy)) {
                    sortIndex = i;
                    break;
                }
            }
        }

        // The order here fixes the adapter's group positions: 0 specialties, 1 sub-specialties, 2
        // languages, 3 sort. The getSelectedIndex0 to getSelectedIndex3 calls and onChildClick
        // rely on it.
        List<String[]> mOtherGroup = new ArrayList<String[]>();
        mOtherGroup.add(specNames);
        mOtherGroup.add(subSpecNames);
        mOtherGroup.add(languageNames);
        mOtherGroup.add(sortNames);

        // Header titles follow the same order as the groups. Only the doctor role labels group 1
        // as sub-specialties.
        int[] defaultGroup = new int[]{
                R.string.specialties,
                "doctor".equals(role) ? R.string.sub_specialties : R.string.what_we_help,
                R.string.languages,
                R.string.prompt_sort_providers_by
        };

        // The adapter receives the starting position for each group plus countryIndex.
        filterAdapter = new FilterExpandableAdapter(getActivity(), defaultGroup, mOtherGroup,
                countryIndex, languageIndex, specialtyIndex, subSpecialtyIndex, sortIndex);
        sortFilterList.setAdapter(filterAdapter);
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // The header view is cast to RingCheckedTextView, so each header the adapter supplies must
        // be one. Its checked state tracks whether the group is expanded.
        RingCheckedTextView checkedTextView = (RingCheckedTextView)v;
        checkedTextView.toggle();
        filterAdapter.setGroupExpanded(groupPosition, checkedTextView.isChecked());
        // Returning false lets ExpandableListView perform its own expand or collapse after the
        // adapter has been told.
        return false;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        filterAdapter.setSelection(groupPosition, childPosition);
        // For practitioners, choosing a specialty rebuilds group 1 from that specialty's group,
        // passing -1 instead of the old sub-specialty id. The doctor role keeps the full level-2
        // list, so no rebuild is needed there.
        if ("practitioner".equals(role)) {
            if (groupPosition == 0) {
                String[] subSpecNames = loadSubSpecialityNames(filterAdapter.getSelectedIndex0(), -1);
                filterAdapter.setSecondGroup(subSpecNames, subSpecialtyIndex);
            }
        }
        filterAdapter.notifyDataSetChanged();
        // Returning true marks the click as handled.
        return true;
    }

    /**
     * Rebuilds subSpecialties and resets subSpecialtyIndex as side effects, and both
     * selectedSubSpecialtyId and onChildClick read these afterwards. The parameters shadow the
     * fields of the same name.
     */
    private String[] loadSubSpecialityNames(int specialtyIndex, int subSpecialtyId) {
        int index;
        subSpecialties = new ArrayList<Speciality>();

        String selectedSpecialtyGroup = null;
        // Position 0 is the "all specialties" placeholder, which has no group to filter by.
        if (specialtyIndex > 0) {
            selectedSpecialtyGroup = specialties.get(specialtyIndex).getGroup();
        }

        // non-doctor roles only list entries of the selected specialty's group
        for(Speciality option : specialtiesLevel2) {
            // Because && binds tighter than ||, an entry is kept when no specialty is chosen, when
            // role is doctor, or when its group equals the chosen one. Example: a practitioner
            // with a specialty of group "A" keeps only level-2 entries of group "A". An empty
            // chosen group keeps none.
            if (specialtyIndex == 0 || "doctor".equals(role) || !TextUtils.isEmpty(selectedSpecialtyGroup) && selectedSpecialtyGroup.equals(option.getGroup())) {
                subSpecialties.add(option);
            }
        }

        Speciality allSpecialities = Speciality.getDummySpeciality(
                getString("doctor".equals(role) ? R.string.all_sub_specialties : R.string.all_concerns));
        // The placeholder goes first, so position 0 means all sub-specialties whatever was
        // filtered.
        subSpecialties.add(0, allSpecialities);


        String[] subSpecNames = new String[subSpecialties.size()];
        index = 0;
        subSpecialtyIndex = 0;
        for (Speciality option : subSpecialties) {
            subSpecNames[index] = option.getDisplayName();

            // Without a matching id, the placeholder at 0 stays selected.
            if(option.getId() == subSpecialtyId) {
                subSpecialtyIndex = index;
            }
            ++index;
        }
        return subSpecNames;
    }

    /**
     * Each getter maps an adapter position back through the list that built that group, so it only
     * has meaning after bindFilterOptions. Before then filterAdapter is null and -1 (or null for
     * the sort key) is returned.
     */
    public int selectedCountryId() {
        if(searchOption != null && filterAdapter != null) {
            return searchOption.getCountries().get(filterAdapter.getDefaultIndex()).getId();
        }
        return -1;
    }

    public int selectedLanguageId() {
        if(searchOption != null && filterAdapter != null) {
            return searchOption.getLanguages().get(filterAdapter.getSelectedIndex2()).getId();
        }
        return -1;
    }

    public String selectedSortBy() {
        if(sortOptions != null && filterAdapter != null) {
            return sortOptions[filterAdapter.getSelectedIndex3()];
        }
        return null;
    }

    public int selectedSpecialtyId() {
        if (searchOption != null && filterAdapter != null) return specialties.get(filterAdapter.getSelectedIndex0()).getId();
        return -1;
    }

    public int selectedSubSpecialtyId() {
        if (searchOption != null && filterAdapter != null) return subSpecialties.get(filterAdapter.getSelectedIndex1()).getId();
        return -1;
    }
}
