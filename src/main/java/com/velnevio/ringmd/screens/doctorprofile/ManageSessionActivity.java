/*
 * Lets a provider edit the price and currency of a session and save them. onCreate takes a
 * Provider.copy of the signed-in user, or finishes if the user is not a Provider. It fills the
 * price field and currency label, then loads the currency list behind a loading dialog, and
 * closing that dialog before any list arrives ends the screen. Both fields share one TextWatcher
 * that re-runs updateConfirmButton, which turns the button green only when the price parses as a
 * float and the price or currency differs from the saved values. Confirm sends an updated copy
 * through ProviderApi.updateProfile, and saveCallback returns RESULT_OK when it succeeds.
 */
package com.velnevio.ringmd.screens.doctorprofile;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.api.ProviderApi;
import app.api.RequestCallback;
import app.api.ReferenceDataLoader;
import app.util.ResourceHelper;

import com.velnevio.ringmd.customview.RingEditText;
import com.velnevio.ringmd.customview.RingIconDrawable;
import com.velnevio.ringmd.datamodel.model.user.Currency;
import com.velnevio.ringmd.datamodel.model.user.Provider;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.base.BaseRingDialog;
import com.velnevio.ringmd.screens.base.BaseRingDialog.ItemCheckedListener;

import java.util.List;

public class ManageSessionActivity extends BaseActivity {

	/**
	 * Holds the saved price and currency that updateConfirmButton compares the fields against, and
	 * it is the base for the object sent on confirm.
	 */
	private Provider provider;

	/**
	 * Stays null until the currency load succeeds, and the dismiss listener in loadCurrencies
	 * reads that null as a cancelled start-up.
	 */
	private List<Currency> currencies;

	private RingEditText priceEdit;
	private TextView currencyText;
	private Button confirmButton;

	private int greenColor;
	private int grayColor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_session);
		setTitle(R.string.manage_session_title);

		priceEdit = (RingEditText) findViewById(R.id.price_edt);
		priceEdit.addTextChangedListener(priceTextWatcher);

		findViewById(R.id.currency_container).setOnClickListener(currencyClickListener);

		currencyText = (TextView) findViewById(R.id.currency_value_txt);
		// The currency label shares the price watcher, so picking a new currency also re-checks
		// the confirm button.
		currencyText.addTextChangedListener(priceTextWatcher);

		confirmButton = (Button) findViewById(R.id.confirm_btn);
		confirmButton.setOnClickListener(confirmClickListener);

		ImageView arrowImage = (ImageView) findViewById(R.id.dropdown_img);
		arrowImage.setImageDrawable(new RingIconDrawable(this).setIconFilled(true)
				.setIcon(5).setIconColor(Color.BLACK));

		greenColor = ResourceHelper.getColorCompat(getResources(), R.color.green);
		grayColor = ResourceHelper.getColorCompat(getResources(), R.color.gray);

		if (user instanceof Provider) {
			provider = Provider.copy((Provider) user);

			priceEdit.setText(String.valueOf(provider.getPrice()));
			currencyText.setText(provider.getCurrency());
			updateConfirmButton();
			loadCurrencies();
		} else {
			finish();
		}
	}

	private void loadCurrencies() {
		showLoadingThenDismiss(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Cancel at initialize
				if (currencies == null) {
					// The dialog closed before a list arrived, so the picker would have nothing to
					// show, and the screen closes.
					finish();
				}
			}
		});

		// Load currencies
		ReferenceDataLoader.loadCurrencies(new RequestCallback<List<Currency>>() {
			@Override
			public void onSuccess(List<Currency> data, boolean isRequestFinish) {
				// This is assigned before hideLoading so that a dismiss listener fired by hiding
				// sees a non-null list and keeps the screen open.
				currencies = data;
				hideLoading();
			}

			@Override
			public void onFailure(String error) {
				hideLoading();
				showErrorDialog(null, error, true);
			}
		});
	}

	private View.OnClickListener currencyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showCurrencyPicker();
		}
	};

	private void showCurrencyPicker() {
		final BaseRingDialog dlg = new BaseRingDialog();
		dlg.setTitle(R.string.select_currency);
		final String currencyId = currencyText.getText().toString();
		// This is the index of the entry whose id matches the label. If nothing matches, the loop
		// ends at currencies.size(), for example 3 for a three-item list.
		int selectedPosition = 0;
		for (Currency currency : currencies) {
			if (currency.getId().equals(currencyId)) {
				break;
			}

			selectedPosition++;
		}

		dlg.setSingleChoiceItems(currencies.toArray(), selectedPosition, new ItemCheckedListener() {
			@Override
			public void onItemChecked(androidx.fragment.app.DialogFragment dialog, int which, boolean isChecked) {
				// Writing the label fires priceTextWatcher, which re-evaluates the confirm button.
				currencyText.setText(currencies.get(which).getId());
				dlg.dismissAllowingStateLoss();
			}
		});
		// The picker is shown only while the activity is resumed, and otherwise the click does
		// nothing.
		if (isActivityResumed()) {
			dlg.showAllowingStateLoss(getSupportFragmentManager(), "BaseRingDialog_select_currency");
		}
	}

	private void updateConfirmButton() {
		boolean disable = false;
		// An empty price or an empty currency always disables the button.
		if (TextUtils.isEmpty(priceEdit.getText()) || TextUtils.isEmpty(currencyText.getText())) {
			disable = true;
		} else {
			// Text that does not parse as a float disables the confirm button.
			float tmpPrice = -1;
			try {
				tmpPrice = Float.valueOf(priceEdit.getText().toString());
			} catch (Exception ex) {
				confirmButton.setEnabled(false);
				confirmButton.setBackgroundColor(grayColor);
				return;
			}
			// The button is enabled only when something changed, using exact float equality. For
			// example, with a saved value of 50.0 and currency USD, typing "50" parses to 50.0 and
			// keeps the button disabled, while "55" enables it.
			disable = (provider.getPrice() == tmpPrice)
					&& provider.getCurrency().equals(currencyText.getText().toString());
		}

		confirmButton.setEnabled(!disable);
		confirmButton.setBackgroundColor(disable ? grayColor : greenColor);
	}

	private TextWatcher priceTextWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			updateConfirmButton();
		}
	};

	private View.OnClickListener confirmClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Provider updatedProvider = Provider.copy(provider);
			// The button is enabled only after this same parse has succeeded in
			// updateConfirmButton.
			float newPrice = Float.valueOf(priceEdit.getText().toString());
			updatedProvider.setPrice(newPrice);
			String currencyId = currencyText.getText().toString();
			updatedProvider.setCurrency(currencyId);

			showLoading();

			ProviderApi.updateProfile(updatedProvider, null, saveCallback);
		}
	};

	private RequestCallback<Provider> saveCallback = new RequestCallback<Provider>() {
		@Override
		public void onSuccess(Provider data, boolean isRequestFinish) {
			// Skips the UI work when the activity is already finishing by the time the response
			// arrives.
			if (!isFinishing()) {
				hideLoading();
				setResult(RESULT_OK);
				finish();
			}
		}

		@Override
		public void onFailure(String error) {
			if (!isFinishing()) {
				hideLoading();
				showErrorDialog(null, error, false);
			}
		}
	};
}
