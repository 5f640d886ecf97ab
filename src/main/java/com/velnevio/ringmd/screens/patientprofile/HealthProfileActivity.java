/*
 * Edits the signed-in patient's health profile on a single "personal" page shown in a pager with
 * swiping off. Edits are read from MedicalHistoryGeneralInfoFragment into a deep copy of the
 * stored profile, so the original stays the baseline for the discard check on back. Done or next
 * builds that copy, writes gender and birthday onto the patient, and sends both through
 * PatientRepository. Success stores the result and closes, and failure shows an error dialog. The
 * adapter sets personalInfoFragment, and saving or going back needs it set.
 */
package com.velnevio.ringmd.screens.patientprofile;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.api.PatientRepository;
import app.api.RequestCallback;
import app.util.FontManager;
import app.util.ResourceHelper;
import app.util.ViewUtils;

import com.google.android.material.tabs.TabLayout;
import com.velnevio.ringmd.customview.RingIconDrawable;
import com.velnevio.ringmd.customview.RingViewPager;
import com.velnevio.ringmd.datamodel.model.patient.HealthProfile;
import com.velnevio.ringmd.datamodel.model.user.Patient;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.base.BaseRingDialog;

public class HealthProfileActivity extends BaseActivity {
	/**
	 * Equals tabTitles.length, which is 1 here. It sets the offscreen limit, the adapter count and
	 * the threshold that unlocks swiping.
	 */
	private int pageCount;
	private String[] tabTitles;

	private HealthProfile healthProfile;
	private Patient patient;

	private MedicalHistoryGeneralInfoFragment personalInfoFragment;
	private RingViewPager pager;
	private TabLayout tabLayout;

	/**
	 * On success, the returned patient and its profile replace the local copies before the screen
	 * closes, so nothing further reads stale data.
	 */
	private final RequestCallback<Patient> patientCallback = new RequestCallback<Patient>() {
		@Override
		public void onSuccess(Patient response, boolean isRequestFinish) {
			if (isActive()) {
				hideLoading();
				HealthProfileActivity.this.patient = response;
				HealthProfileActivity.this.healthProfile = patient.getHealthProfile();
				Toast.makeText(HealthProfileActivity.this, R.string.update_medical_profile_successfully, Toast.LENGTH_LONG).show();
				finish();
			}
		}

		@Override
		public void onFailure(String error) {
			if (isActive()) {
				hideLoading();
				showErrorDialog(getString(R.string.prompt_error), error, false);
			}
		}
	};

	/**
	 * Copying first keeps healthProfile untouched while the fragment writes its fields, so
	 * onBackPressed can still compare against the original.
	 */
	private HealthProfile readEditedProfile() {
		HealthProfile tempHP = HealthProfile.deepCopy(healthProfile);
		personalInfoFragment.fillHealthProfile(tempHP);
		return tempHP;
	}

	/**
	 * The patient object is changed directly before the request is sent, so gender and any
	 * non-empty birthday stay set on it even if the request fails.
	 */
	private void saveHealthProfile() {
		HealthProfile tempHP = readEditedProfile();

		// The completed step is reset to -1 when the current page index is below it. For example,
		// page 0 with completed step 1 sends -1, while page 0 with completed step 0 keeps 0.
		if (pager.getCurrentItem() < tempHP.getCompletedStep()) {
			tempHP.setCompletedStep(-1);
		}

		patient.setGender(personalInfoFragment.getGender());

		if (!TextUtils.isEmpty(personalInfoFragment.getBirthDate())) {
			patient.setBirthday(personalInfoFragment.getBirthDate());
		}

		showCancelableLoading(false);
		PatientRepository.updatePatientHealthProfile(patient, tempHP, patientCallback);
	}

	@Override
	public void onBackPressed() {
		ViewUtils.hideKeyboard(pager, this);

		HealthProfile tempHP = readEditedProfile();

		if (!TextUtils.equals(patient.getGender(), personalInfoFragment.getGender()) ||
		    !tempHP.isSameProfile(healthProfile)) {
			BaseRingDialog dialog = new BaseRingDialog();
			dialog.setTitle(R.string.discard_changes_confirm);
			dialog.setPositiveButton(R.string.ok, new BaseRingDialog.ButtonClickListener() {
				@Override
				public void onClick(DialogFragment dialog, int which) {
					finish();
				}
			}, true);
			dialog.setNegativeButton(R.string.cancel, null, true);
			dialog.showAllowingStateLoss(getSupportFragmentManager(), "confirm_discard");
		} else {
			finish();
		}
	}

	@Override
	protected String getPageName() {
		return "Health profile";
	}

	@Override
	protected boolean shouldTrackPage() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The signed-in user is assumed to be a Patient, and a different type fails at this cast.
		patient = (Patient) user;

		tabTitles = new String[]{getString(R.string.personal)};
		pageCount = tabTitles.length;

		setContentView(R.layout.medical_profile_activity_layout);

		pager = (RingViewPager) findViewById(R.id.pager);
		// Keeps that many pages loaded on each side of the current one, so with pageCount pages
		// every page stays alive.
		pager.setOffscreenPageLimit(pageCount);

		setTitle(getString(R.string.health_profile));
		invalidateOptionsMenu();

		healthProfile = patient.getHealthProfile();

		HealthProfilePagerAdapter pagerAdapter = new HealthProfilePagerAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);

		tabLayout = (TabLayout) findViewById(R.id.tab);
		tabLayout.setupWithViewPager(pager);
		FontManager.INSTANCE.applyFontToTabs(tabLayout, "OpenSans-Semibold.ttf");

		pager.setSwipeEnabled(false);
		// The pager opens at the recorded completed step, and ViewPager clamps the index into
		// range. For example, -1 opens page 0.
		pager.setCurrentItem(healthProfile.getCompletedStep());
		tabLayout.setVisibility(View.GONE);

		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Once the completed step reaches pageCount, the tabs and swiping unlock. For
				// example, with 1 page and completed step 1, both are enabled. Otherwise the pager
				// stays locked and the subtitle shows the page title.
				if (healthProfile.getCompletedStep() >= pageCount) {
					pager.setSwipeEnabled(true);
					tabLayout.setVisibility(View.VISIBLE);
				} else {
					pager.setSwipeEnabled(false);
					tabLayout.setVisibility(View.GONE);
					setSubtitle((CharSequence) tabTitles[position]);
					invalidateOptionsMenu();
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Done gets a selector icon built from the white and black colors given here, and next
		// gets RingIconDrawable icon 8 in white.
		getMenuInflater().inflate(R.menu.health_profile, menu);

		int textColor = Color.WHITE;
		MenuItem item = menu.findItem(R.id.action_done);
		item.setIcon(ResourceHelper.createShapedIconSelector(
			this,
			android.R.attr.state_enabled,
			0,
			textColor,
			textColor,
			1,
			-1,
			Color.BLACK,
			0,
			0
		));

		item = menu.findItem(R.id.action_next);
		item.setIcon(new RingIconDrawable(this).setIcon(8).setIconColor(Color.WHITE));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ViewUtils.hideKeyboard(pager, this);

		int id = item.getItemId();

		// Both done and next save first. Next also moves the pager forward one page with a smooth
		// scroll.
		switch (id) {
			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.action_done:
				saveHealthProfile();
				return true;

			case R.id.action_next:
				saveHealthProfile();
				pager.setCurrentItem(pager.getCurrentItem() + 1, true);
				return true;

			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem nextItem = menu.findItem(R.id.action_next);
		MenuItem doneItem = menu.findItem(R.id.action_done);

		nextItem.setVisible(false);
		doneItem.setVisible(true);

		return super.onPrepareOptionsMenu(menu);
	}

	private class HealthProfilePagerAdapter extends FragmentPagerAdapter {

		HealthProfilePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Also assigns personalInfoFragment for a fragment returned by super.instantiateItem rather
		 * than created in getItem.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container, position);

			if (position == 0) {
				personalInfoFragment = (MedicalHistoryGeneralInfoFragment) fragment;
			}

			return fragment;
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0:
					personalInfoFragment = MedicalHistoryGeneralInfoFragment.newInstance(patient);
					return personalInfoFragment;
				default:
					break;
			}

			return null;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// With getCount equal to pageCount, the modulo keeps any position inside tabTitles.
			return tabTitles[position % pageCount];
		}

		@Override
		public int getCount() {
			return pageCount;
		}
	}
}
