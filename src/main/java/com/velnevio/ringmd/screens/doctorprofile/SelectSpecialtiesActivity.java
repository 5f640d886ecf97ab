/*
 * Hosts a SpecialtyFragment built from intent extras and returns the chosen specialties to the
 * caller. Close cancels the screen. The bottom bar validates the fragment's provider with
 * FormValidator. For practitioners, it then drops each non-level-1 specialty whose group matches
 * no selected practice, and returns the list under KEY_SPECIALTIES with RESULT_OK.
 */
package com.velnevio.ringmd.screens.doctorprofile;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import app.util.FormValidator;
import app.util.HtmlUtils;

import com.velnevio.ringmd.datamodel.model.doctor.Speciality;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.base.BaseOptionsScreen.OptionsActionListener;

import java.util.ArrayList;

public class SelectSpecialtiesActivity extends BaseActivity {

	private int requestLevel;
	private Provider provider;
	private String pageTitle;

	private SpecialtyFragment specialtiesFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_specialties);
		// Falls back to level 1 when the caller sends no level.
		requestLevel = getIntent().getIntExtra("KEY_LEVEL", 1);
		provider = getIntent().getParcelableExtra("X_PROVIDER");
		pageTitle = getIntent().getStringExtra("X_PAGE_TITLE");

		specialtiesFragment = SpecialtyFragment.newInstance(requestLevel, provider, pageTitle);
		specialtiesFragment.setListener(selectionListener);

		final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.content, specialtiesFragment);
		transaction.commit();
	}

	private OptionsActionListener selectionListener = new OptionsActionListener() {
		@Override
		public void onCloseClicked() {
			setResult(RESULT_CANCELED);
			finish();
		}

		@Override
		public void onBottomBarClicked() {
			Provider updatedProvider = specialtiesFragment.getProvider();
			// When validation fails, the method returns here and the screen stays open.
			if (!FormValidator.validateSpecialties(SelectSpecialtiesActivity.this, updatedProvider, true))
				return;

			if (Provider.isPractitioner(updatedProvider)) {
				// Limit sub-specialties to speciality Physician has selected
				ArrayList<Speciality> specialtyPractice = updatedProvider.getSpecialties(1);
				ArrayList<Speciality> specialties = updatedProvider.getSpecialties();
				for (int i = 0; i < specialties.size(); i++) {
					Speciality specialty = specialties.get(i);

					// Skip speciality of practice level
					if (specialty.getLevel() == 1) {
						continue;
					}

					// Checking specialties contains selected practice
					boolean contains = false;
					for (Speciality practice : specialtyPractice) {
						// Groups match ignoring case, and two empty groups count as a match.
						if (HtmlUtils.equalsIgnoreCaseOrBothEmpty(practice.getGroup(), specialty.getGroup())) {
							contains = true;
							break;
						}
					}

					// Remove unselected specialties
					if (!contains) {
						specialties.remove(i);
						// Stepping back after a removal stops the element that shifted into index
						// i from being skipped. For example, removing index 2 of 5 moves old index
						// 3 to index 2, which is then checked next.
						i--;
					}
				}
			}

			// Return the selected specialties to the caller
			Intent data = new Intent();
			data.putParcelableArrayListExtra("KEY_SPECIALTIES", updatedProvider.getSpecialties());
			setResult(RESULT_OK, data);
			finish();
		}
	};
}
