/*
 * Lets a provider enter a title and address for a practice location, then saves it by changing the
 * provider's address list and reloading the full profile. onCreate shows a loading state and
 * fetches the provider; providerCallback stores it once the request reports that it has finished.
 * submitLocation relies on that provider being set: it checks the inputs, creates or updates the
 * PracticeAddress, and calls UserRequests.reloadFullProfile. userCallback then returns the
 * resulting user under "X_USER" with RESULT_OK and closes the screen.
 */
package com.velnevio.ringmd.screens.callrequest.schedule;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.api.ProviderApi;
import app.api.RequestCallback;
import app.api.UserRequests;

import com.velnevio.ringmd.datamodel.model.doctor.PracticeAddress;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.datamodel.model.user.User;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;

public class AddLocationActivity extends BaseActivity {
    private EditText locationTitleInput;
    private EditText addressInput;
    private Provider provider;
    /**
     * This stays null until the first successful submit; any later submit edits the last address
     * in the provider's list instead of adding another.
     */
    private PracticeAddress practiceAddress;

    private void submitLocation() {
        String title = locationTitleInput.getText().toString();
        String address = addressInput.getText().toString();
        // Input that is blank after trimming is refused with a toast, but the untrimmed text is
        // what gets stored.
        if (TextUtils.isEmpty(title.trim()) || TextUtils.isEmpty(address.trim())) {
            Toast.makeText(this, R.string.location_data_not_filled, Toast.LENGTH_SHORT).show();
            return;
        }

        if (practiceAddress == null) {
            practiceAddress = new PracticeAddress();
            practiceAddress.setName(title);
            practiceAddress.setAddress2(address);
            practiceAddress.setUserId(provider.getId());
            // The new address is added to the provider's own list, which is then sent with the
            // reload.
            provider.getPracticeAddresses().add(practiceAddress);
        } else {
            // After an earlier submit, the last entry in the list is taken as the address to edit.
            practiceAddress = provider.getPracticeAddresses().get(provider.getPracticeAddresses().size() - 1);
            practiceAddress.setName(title);
            practiceAddress.setAddress2(address);
        }

        UserRequests.reloadFullProfile(provider, null, userCallback);
    }

    RequestCallback<User> userCallback = new RequestCallback<User>() {
        @Override
        public void onSuccess(User model, boolean isRequestFinish) {
            // Responses that arrive while the activity is closing are dropped so that no UI is
            // touched.
            if (isFinishing()) return;
            hideLoading();

            provider = (Provider) model;
            Toast.makeText(AddLocationActivity.this, getString(R.string.location_saved), Toast.LENGTH_SHORT).show();
            Intent i = new Intent();
            i.putExtra("X_USER", model);
            setResult(RESULT_OK, i);
            finish();
        }

        @Override
        public void onFailure(String message) {
            if (isFinishing()) return;
            hideLoading();
            showErrorDialog(null, message, false);
        }
    };

    private RequestCallback<Provider> providerCallback = new RequestCallback<Provider>() {
        @Override
        public void onSuccess(Provider model, boolean isRequestFinish) {
            if (isFinishing()) return;
            // Only the final response stores the provider and hides loading; a result with
            // isRequestFinish false leaves the loading state showing.
            if (isRequestFinish) {
                provider = model;
                hideLoading();
            }
        }

        @Override
        public void onFailure(String message) {
            if (isFinishing()) return;
            hideLoading();
            showErrorDialog(getString(R.string.prompt_error), message, true);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_location_activity);
        setTitle(R.string.add_new_location);

        locationTitleInput = (EditText) findViewById(R.id.location_title);
        addressInput = (EditText) findViewById(R.id.address);

        findViewById(R.id.save_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitLocation();
            }
        });

        // The loading state shown here is hidden by providerCallback on either success or failure.
        showLoading();
        ProviderApi.loadProvider(true, user.getId(), providerCallback);
    }
}
