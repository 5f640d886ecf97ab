/*
 * Collects a provider's professional details during sign-up and saves them. onCreate takes the
 * Provider from saved state or the launching intent and closes if neither has one; otherwise it
 * defaults the role to practitioner and adds or reattaches an InputExpertiseFragment in sign-up
 * mode. The done menu item runs saveProvider, which validates the fragment, copies its fields onto
 * the provider and sends ProviderApi.updateProfile. On success the screen sets RESULT_OK, finishes
 * and starts uploads for any chosen license and passport files. Back and home both ask for
 * confirmation and log the user out if accepted.
 */
package com.velnevio.ringmd.screens.account;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.DialogFragment;

import app.api.ProviderApi;
import app.api.RequestCallback;
import app.util.AnalyticsTracker;
import app.util.IntentUtils;
import app.util.ResourceHelper;

import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.base.BaseRingDialog;
import com.velnevio.ringmd.screens.doctorprofile.InputExpertiseFragment;
import com.velnevio.ringmd.service.UploadService;

import java.util.HashMap;

/**
 * Provider sign-up form activity
 */
public class ProviderSignUpActivity extends BaseActivity {

	private InputExpertiseFragment doctorProfileFragment;
	private Provider provider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.doctor_sign_up);
		setTitle(R.string.your_professional_info);

		// Saved state is checked before the intent, so edits kept across recreation win. With
		// neither source there is nothing to edit, and the screen closes at once.
		if (savedInstanceState != null) {
			provider = savedInstanceState.getParcelable("X_PROVIDER");
		}
		if (provider == null) {
			provider = getIntent().getParcelableExtra("X_PROVIDER");
		}
		if (provider == null) {
			finish();
			return;
		}

		// Any role other than doctor or practitioner is replaced with practitioner.
		if (!Provider.isDoctor(provider) && !Provider.isPractitioner(provider)) {
			provider.setRole("practitioner");
		}
		// After recreation the fragment manager already holds the fragment under the profile tag.
		// Reusing it avoids adding a second copy, and sign-up mode is set again in both cases.
		doctorProfileFragment = (InputExpertiseFragment) getSupportFragmentManager().findFragmentByTag("profile");
		boolean restored = doctorProfileFragment != null;
		if (!restored) {
			doctorProfileFragment = InputExpertiseFragment.newInstance(provider);
		}
		doctorProfileFragment.setSignUpMode(true);

		if (!restored) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.content, doctorProfileFragment, "profile");
			transaction.commit();
		}

		HashMap<String, String> params = AnalyticsTracker.newParamMap();
		AnalyticsTracker.logEventWithParams("Go to provider details page 1", params);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keeps the provider across recreation for the lookup at the top of onCreate.
		outState.putParcelable("X_PROVIDER", provider);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.user_sign_up, menu);
		Drawable icon = ResourceHelper.createShapedIconSelector(this, android.R.attr.state_enabled,
				0, -1, -1, 1, -1, Color.BLACK, 0, 0);
		MenuItem item = menu.findItem(R.id.action_done);
		item.setIcon(icon);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch(id) {
			case R.id.action_done:
				saveProvider();
				return true;
			case android.R.id.home:
				// The home button goes through the same quit confirmation as the back key.
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem doneOption = menu.findItem(R.id.action_done);
		MenuItem skipItem = menu.findItem(R.id.action_skip);
		// Skip is hidden, and done is shown and enabled, each time the menu is prepared.
		skipItem.setVisible(false);

		doneOption.setVisible(true);
		doneOption.setEnabled(true);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		// Leaving asks first. OK logs the user out rather than just closing, and cancel keeps the
		// form.
		BaseRingDialog dialog = new BaseRingDialog();
		dialog.setTitle(R.string.confirm_quit_screen_title);
		dialog.setMessage(R.string.confirm_quit_screen);
		dialog.setPositiveButton(R.string.ok, new BaseRingDialog.ButtonClickListener() {
			@Override
			public void onClick(DialogFragment dialog, int which) {
				logOut(null);
			}
		}, true);
		dialog.setNegativeButton(R.string.cancel, null, true);
		dialog.showAllowingStateLoss(getSupportFragmentManager(), "confirm_stop");
	}

	private void saveProvider() {
		boolean isValid = doctorProfileFragment.validate(true);
		if (!isValid) return;

		// Only these seven fields are copied from the fragment's provider; other fields of the
		// original, such as the role set in onCreate, are kept as they were.
		Provider updatedProvider = doctorProfileFragment.getProvider();
		provider.setIntroduction(updatedProvider.getIntroduction());
		provider.setSpecialities(updatedProvider.getSpecialties());
		provider.setLink(updatedProvider.getLink());
		provider.setSuffix(updatedProvider.getSuffix());
		provider.setCurrency(updatedProvider.getCurrency());
		provider.setPrice(updatedProvider.getPrice());
		provider.setLicenseNumber(updatedProvider.getLicenseNumber());

		showLoading();
		ProviderApi.updateProfile(provider, null, saveCallback);
	}

	private final RequestCallback<Provider> saveCallback = new RequestCallback<Provider>() {
		@Override
		public void onSuccess(Provider result, boolean isRequestFinish) {
			hideLoading();
			setResult(RESULT_OK);
			finish();

			// Uploads start after finish, using the file paths the fragment still holds; each file
			// goes to UploadService as its own service request.
			uploadDocuments();
		}

		@Override
		public void onFailure(String error) {
			hideLoading();
			showErrorDialog(null, error, false);
		}
	};

	private void uploadDocuments() {
		String licensePath = doctorProfileFragment.getLicensePath();
		// A null path means no file was picked, and nothing is sent. The license is tagged
		// upload_type 20 and the passport 21.
		if (licensePath != null) {
			Intent licenseIntent = new Intent(this, UploadService.class);
			licenseIntent.putExtra("file_path", licensePath);
			licenseIntent.putExtra("upload_type", 20);
			IntentUtils.startServiceCompat(this, licenseIntent);
		}

		String passportPath = doctorProfileFragment.getPassportPath();
		if (passportPath != null) {
			Intent passportIntent = new Intent(this, UploadService.class);
			passportIntent.putExtra("file_path", passportPath);
			passportIntent.putExtra("upload_type", 21);
			IntentUtils.startServiceCompat(this, passportIntent);
		}
	}

	/**
	 * Click handler for views in the fragment's layout, forwarded while the fragment exists.
	 */
	public void onClick(View v) {
		if (doctorProfileFragment != null) doctorProfileFragment.onClick(v);
	}
}
