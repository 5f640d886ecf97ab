package com.velnevio.ringmd.screens.doctorprofile;

import android.os.Bundle;

import app.api.RequestFacade;

import com.google.gson.Gson;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.screens.base.BaseFragment;

/**
 * A base class for fragments that show one Provider. It keeps the provider as JSON under the
 * X_PROVIDER key so the provider survives recreation. setProvider writes that JSON into the
 * arguments. onCreate reads it back from the saved state, or from the arguments on first creation,
 * and derives the practitioner flag, while onSaveInstanceState writes the current provider again.
 */
public abstract class ProviderDetailFragment extends BaseFragment {
	protected Gson gson = RequestFacade.getGson();
	protected Provider provider;
	protected boolean practitioner = false;

	/**
	 * Sets the provider and stores it as JSON in the fragment arguments.
	 *
	 * @param provider
	 */
	public void setProvider(Provider provider) {
		this.provider = provider;
		Bundle arguments = getArguments();
		if (arguments == null) {
			arguments = new Bundle();
		}
		arguments.putString("X_PROVIDER", gson.toJson(provider));
		setArguments(arguments);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		if (savedInstanceState == null) {
			savedInstanceState = getArguments();
		}

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("X_PROVIDER")) {
				provider = gson.fromJson(savedInstanceState.getString("X_PROVIDER"), Provider.class);
				// The practitioner flag is set only here, so setProvider alone leaves the flag
				// unchanged until onCreate runs.
				practitioner = Provider.isPractitioner(provider);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (provider != null) {
			outState.putString("X_PROVIDER", gson.toJson(provider));
		}
	}

	public Provider getProvider() {
		return this.provider;
	}
}
