package com.velnevio.ringmd.screens.doctorslist;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import app.api.NotificationService;
import app.api.ReferenceDataLoader;
import app.api.RequestCallback;

import com.velnevio.ringmd.datamodel.model.doctor.Speciality;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseOptionsScreen;
import com.velnevio.ringmd.screens.base.DrawerActivity;

import java.util.List;

/**
 * The provider directory, with tabs for the full list, the specialties and the favorites
 * ("sort_by" favorite opens that tab). The list tabs can be filtered and searched.
 */
public class ProvidersActivity extends DrawerActivity {
    private TabLayout tabLayout;
    private BaseProvidersListFragment listFragment;
    private DoctorsFilterFragment filterFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screens_providers_activity);
        setTitle(R.string.drawer_directory);
        tabLayout = (TabLayout) findViewById(R.id.tab);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.drawer_directory));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.screens_specialties));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.screens_favorites));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        if ("favorite".equals(getIntent().getStringExtra("sort_by"))) {
            tabLayout.getTabAt(2).select();
        } else {
            showTab(0);
        }
    }

    /** As the other home screens do; guests browse here too, and register nothing until signed in. */
    @Override
    protected void onResume() {
        super.onResume();
        if (session.isLoggedIn()) {
            NotificationService.registerForNotifications(false, this);
        }
        ReferenceDataLoader.loadApiInformation(null);
    }

    private void showTab(final int position) {
        hideFilter();
        if (position == 1) {
            listFragment = null;
            ReferenceDataLoader.loadSpecialities(false, null, new RequestCallback<List<Speciality>>() {
                @Override
                public void onSuccess(List<Speciality> specialities, boolean isRequestFinish) {
                    if (!isFinishing() && tabLayout.getSelectedTabPosition() == position) {
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.content_frame, SpecialitySearchFragment.newInstance(specialities))
                                .commitAllowingStateLoss();
                    }
                }

                @Override
                public void onFailure(String errorMessage) {
                    showErrorDialog(null, errorMessage, false);
                }
            });
            return;
        }
        if (position == 2) {
            listFragment = new FavoriteProvidersListFragment();
        } else {
            listFragment = ProvidersListFragment.newInstance(user, "doctor",
                    user.getCountry() != null ? user.getCountry().getId() : -1);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, listFragment).commitAllowingStateLoss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.conversation_screen, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                startActivity(new Intent(this, GeneralSearchActivity.class));
                return true;
            case R.id.action_filter:
                if (listFragment != null && filterFragment == null) {
                    showFilter();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showFilter() {
        filterFragment = DoctorsFilterFragment.newInstance(listFragment.getCountryId(), listFragment.getLanguageId(),
                listFragment.getSpecialityId(), listFragment.getExtraId(), listFragment.getSortBy(), "doctor");
        filterFragment.setListener(new BaseOptionsScreen.OptionsActionListener() {
            @Override
            public void onCloseClicked() {
                hideFilter();
            }

            @Override
            public void onBottomBarClicked() {
                listFragment.setFilters(filterFragment.selectedCountryId(), filterFragment.selectedLanguageId(),
                        filterFragment.selectedSpecialtyId(), filterFragment.selectedSubSpecialtyId(), filterFragment.selectedSortBy());
                hideFilter();
            }
        });
        findViewById(R.id.filter_frame).setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction().replace(R.id.filter_frame, filterFragment).commitAllowingStateLoss();
    }

    private void hideFilter() {
        if (filterFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(filterFragment).commitAllowingStateLoss();
            findViewById(R.id.filter_frame).setVisibility(View.GONE);
            filterFragment = null;
        }
    }

    @Override
    public void onBackPressed() {
        if (filterFragment != null) {
            hideFilter();
        } else {
            super.onBackPressed();
        }
    }
}
