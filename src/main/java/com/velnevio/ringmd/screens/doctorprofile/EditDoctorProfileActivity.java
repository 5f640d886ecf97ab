/*
 * Lets a provider edit their professional profile across three tabs and send it back to the
 * server. onCreate loads the current Provider. Only after that load finishes is the pager adapter
 * set, so the three tab fragments are built from the loaded provider. On Done,
 * onOptionsItemSelected validates the general tab, and onSave deep-copies the loaded provider,
 * overlays the fields each tab reports and sends the copy. On success it starts uploads for files
 * picked in the general tab and closes. The fragment fields are shared state: the adapter fills
 * them, and saving, click forwarding and menu preparation read them.
 */
package com.velnevio.ringmd.screens.doctorprofile;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.api.ProviderApi;
import app.api.RequestCallback;
import app.api.RequestFacade;
import app.api.UserRequests;
import app.util.IntentUtils;
import app.util.ResourceHelper;
import app.util.ViewUtils;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.service.UploadService;

public class EditDoctorProfileActivity extends BaseActivity {

    private com.google.android.material.tabs.TabLayout tabLayout;
    private ViewPager viewPager;
    private SectionsPagerAdapter pagerAdapter;
    private String[] tabTitles;
    private InputExpertiseFragment generalFragment;
    private DoctorProfileEditFragment educationFragment;
    private DoctorProfileEditFragment2 otherFragment;
    private Provider provider;
    private MenuItem doneMenuItem;

    /**
     * The Gson round trip makes a deep copy, so the held provider is not changed unless the server
     * accepts the update. If the request fails, provider keeps its loaded values. This reads all
     * three fragments without null checks, relying on the pager having created every page.
     */
    private void onSave() {
        Gson gson = RequestFacade.getGson();
        Provider newProvider = gson.fromJson(gson.toJson(provider), Provider.class);
        InputExpertiseFragment baseFragment = generalFragment;
        Provider other = baseFragment.getProvider();
        // Specialties are checked again here: an empty list stops the save with a toast, and
        // nothing is sent.
        if (other.getSpecialties().isEmpty()) {
            Toast.makeText(this, R.string.error_specialty_required, Toast.LENGTH_LONG).show();
            return;
        }
        // Each tab owns a fixed set of fields. Anything no tab reports keeps the value copied from
        // the loaded provider.
        newProvider.setIntroduction(other.getIntroduction());
        newProvider.setSpecialities(other.getSpecialties());
        newProvider.setLink(other.getLink());
        newProvider.setSuffix(other.getSuffix());
        newProvider.setTaxNumber(other.getTaxNumber());
        other = educationFragment.getProvider();
        newProvider.setResidencies(other.getResidencies());
        newProvider.setFellowships(other.getFellowships());
        newProvider.setMedicalSchools(other.getMedicalSchools());
        newProvider.setAffiliations(other.getAffiliations());
        other = otherFragment.getProvider();
        newProvider.setPracticeAddresses(other.getPracticeAddresses());
        newProvider.setVideoUrl(other.getVideoUrl());
        newProvider.setAwards(other.getAwards());
        showLoading();
        // The returned User replaces provider through a cast to Provider, so the server's version
        // becomes the held state.
        UserRequests.reloadFullProfile(newProvider, null, new RequestCallback<User>() {
            @Override
            public void onSuccess(User user, boolean isRequestFinish) {
                // The activity may already be gone when the response arrives. In that case the
                // callback touches no UI and starts no uploads.
                if (!isActive())
                    return;
                hideLoading();
                provider = (Provider) user;
                Toast.makeText(EditDoctorProfileActivity.this, EditDoctorProfileActivity.this.getString(R.string.change_update_success), Toast.LENGTH_SHORT).show();
                // Uploads are started before finish() because they read the picked paths from
                // generalFragment.
                startFileUploads();
                finish();
            }

            @Override
            public void onFailure(String errMsg) {
                // On failure the screen stays open with the user's edits in the tabs, so Done can
                // be pressed again.
                if (isActive()) {
                    hideLoading();
                    showErrorDialog(null, errMsg, false);
                }
            }
        });
    }

    // Starts uploads for the license and passport files picked in the general tab
    private void startFileUploads() {
        // A null path means nothing was picked, and then no service is started. Each picked file
        // gets its own service start, told apart by the upload_type extra (20 for the license
        // path, 21 for the passport path).
        String licensePath = generalFragment.getLicensePath();
        if (licensePath != null) {
            Intent intent = new Intent(this, UploadService.class);
            intent.putExtra("file_path", licensePath);
            intent.putExtra("upload_type", 20);
            IntentUtils.startServiceCompat(this, intent);
        }
        licensePath = generalFragment.getPassportPath();
        if (licensePath != null) {
            Intent intent = new Intent(this, UploadService.class);
            intent.putExtra("file_path", licensePath);
            intent.putExtra("upload_type", 21);
            IntentUtils.startServiceCompat(this, intent);
        }
    }

    /**
     * Clicks are forwarded only while the first (general) page is showing; on any other page they
     * are dropped.
     */
    public void onClick(View view) {
        int index = viewPager.getCurrentItem();
        if (index == 0 && generalFragment != null) {
            generalFragment.onClick(view);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_doctor_profile_activity);
        tabTitles = new String[]{
                getString(R.string.general),
                getString(R.string.education),
                getString(R.string.other)};
        viewPager = (ViewPager) findViewById(R.id.pager);
        // With three titles the limit is 2, which keeps all three fragments alive, so onSave can
        // read tabs the user never opened.
        viewPager.setOffscreenPageLimit(tabTitles.length - 1);

        tabLayout = (com.google.android.material.tabs.TabLayout) findViewById(R.id.tab);

        setTitle(getString(R.string.your_professional_info));
        showLoading();
        // The adapter is not set until this load returns, so the fragments are not created before
        // then.
        ProviderApi.loadProvider(true, user.getId(), new RequestCallback<Provider>() {
            @Override
            public void onSuccess(Provider p, boolean isRequestFinish) {
                // Only a result delivered with isRequestFinish true fills the screen; other
                // successful results are ignored.
                if (isActive() && isRequestFinish) {
                    provider = p;
                    // the menu may not exist yet: onCreateOptionsMenu then applies the rule
                    if (doneMenuItem == null)
                        ;
                    else if (provider != null)
                        doneMenuItem.setEnabled(!provider.getLanguages().isEmpty() && !provider.getSpecialties().isEmpty());
                    else
                        doneMenuItem.setEnabled(false);
                    // Creating the adapter here, rather than in onCreate, makes newInstance
                    // receive the loaded provider instead of null.
                    pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
                    viewPager.setAdapter(pagerAdapter);
                    tabLayout.setupWithViewPager(viewPager);
                    hideLoading();
                }
            }

            @Override
            public void onFailure(String errMsg) {
                if (isActive()) {
                    hideLoading();
                    // After a failed load the pager never gets an adapter, so every fragment stays
                    // null and Done cannot save.
                    showErrorDialog(getString(R.string.prompt_error), errMsg, false);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_common, menu);
        doneMenuItem = menu.findItem(R.id.action_done);
        // The icon selector is keyed on the enabled state, so the icon's look follows setEnabled
        // calls.
        doneMenuItem.setIcon(ResourceHelper.createShapedIconSelector(this,
                android.R.attr.state_enabled, 0, Color.WHITE, Color.WHITE,
                1, -1, Color.BLACK, 0, 0));
        doneMenuItem.setVisible(true);
        // This repeats the rule from the load callback. Whichever of menu creation and profile
        // load finishes last sets the final state.
        if (provider != null)
            doneMenuItem.setEnabled(!provider.getLanguages().isEmpty() && !provider.getSpecialties().isEmpty());
        else
            doneMenuItem.setEnabled(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ViewUtils.hideKeyboard(viewPager, this);
        int id = item.getItemId();
        switch (id) {
            case R.id.action_done:
                // Save runs only if the general fragment exists and validate(true) passes.
                // Otherwise the click is still consumed, because the method returns true.
                boolean validate = false;
                if (generalFragment != null) {
                    validate = generalFragment.validate(true);
                }
                if (validate) {
                    onSave();
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Once the general fragment exists, its validate(false) result replaces the
        // languages-and-specialties rule for the Done item.
        if (generalFragment != null) {
            boolean validate = generalFragment.validate(false);
            doneMenuItem.setEnabled(validate);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // Each fragment is created once and cached in its field. Later calls return
                    // the same instance.
                    if (generalFragment == null) {
                        generalFragment = InputExpertiseFragment.newInstance(provider);
                    }
                    return generalFragment;
                case 1:
                    if (educationFragment == null) {
                        educationFragment = DoctorProfileEditFragment.newInstance(provider);
                    }
                    return educationFragment;
                case 2:
                    if (otherFragment == null) {
                        otherFragment = DoctorProfileEditFragment2.newInstance(provider);
                    }
                    return otherFragment;
            }
            // Positions outside 0–2 yield null. getCount is 3, so the pager does not ask for them.
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The fields are pointed at the instance actually returned, which may differ from the
            // cached one that getItem would create.
            Fragment createdFragment = (Fragment) super.instantiateItem(container, position);
            switch (position) {
                case 0:
                    generalFragment = (InputExpertiseFragment) createdFragment;
                    break;
                case 1:
                    educationFragment = (DoctorProfileEditFragment) createdFragment;
                    break;
                case 2:
                    otherFragment = (DoctorProfileEditFragment2) createdFragment;
                    break;
            }
            return createdFragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the index in range: with three titles, position 4 maps to index 1,
            // "education".
            return tabTitles[position % tabTitles.length];
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }
    }
}
