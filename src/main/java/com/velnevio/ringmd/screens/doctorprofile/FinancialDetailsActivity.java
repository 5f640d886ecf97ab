/*
 * Shows the bank account on file and lets the user submit changes. onCreate binds five text fields
 * and fetches the current account to fill them. Done builds a BankAccount from the trimmed field
 * texts, and if isValid accepts it, sends it through addBankAccount. saveCallback then closes the
 * screen on success or shows the error. Every callback checks isActive before touching views.
 */
package com.velnevio.ringmd.screens.doctorprofile;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import app.api.PaymentRequests;
import app.api.RequestCallback;
import app.util.ResourceHelper;
import app.util.ViewUtils;

import com.velnevio.ringmd.customview.RingEditText;
import com.velnevio.ringmd.datamodel.model.user.BankAccount;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;

public class FinancialDetailsActivity extends BaseActivity {
    private RingEditText bankNameField;
    private RingEditText bankAddressField;
    private RingEditText swiftCodeField;
    private RingEditText accountNameField;
    private RingEditText accountNumberField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.financial_details);
        setTitle(R.string.bank_account_title);
        bankNameField = (RingEditText) findViewById(R.id.bank_name);
        bankAddressField = (RingEditText) findViewById(R.id.bank_address);
        swiftCodeField = (RingEditText) findViewById(R.id.swift_code);
        accountNameField = (RingEditText) findViewById(R.id.account_name);
        accountNumberField = (RingEditText) findViewById(R.id.account_n0);

        showLoading();
        // A loading indicator stays up until this request answers, success or failure.
        PaymentRequests.getBankAccount(new RequestCallback<BankAccount>() {
            @Override
            public void onSuccess(BankAccount result, boolean isRequestFinish) {
                // The fields are filled only after the activity is confirmed alive, in the same
                // order as the BankAccount constructor's arguments.
                if (isActive()) {
                    hideLoading();
                    bankNameField.setText(result.getBankName());
                    bankAddressField.setText(result.getBankAddress());
                    swiftCodeField.setText(result.getSwiftCode());
                    accountNameField.setText(result.getAccountName());
                    accountNumberField.setText(result.getAccountNumber());
                }
            }

            @Override
            public void onFailure(String errMsg) {
                if (isActive()) {
                    hideLoading();
                    // After a failed load the fields stay empty, but Done remains enabled, so an
                    // account can still be entered from scratch.
                    showErrorDialog(null, errMsg, false);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_common, menu);
        MenuItem item = menu.findItem(R.id.action_done);
        item.setIcon(ResourceHelper.createShapedIconSelector(this,
                android.R.attr.state_enabled, 0, Color.WHITE, Color.WHITE,
                1, -1, Color.BLACK, 0, 0));
        // Done is always enabled here. Checking happens only when it is pressed, through isValid.
        item.setEnabled(true);
        item.setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The keyboard is hidden first, using the bank name field as the anchor view, whichever
        // item was picked.
        ViewUtils.hideKeyboard(bankNameField, this);
        int id = item.getItemId();
        if(id == R.id.action_done) {
            // Trimming turns whitespace-only input into an empty string before isValid sees it.
            // The arguments are bank name, bank address, SWIFT code, account name and account
            // number.
            BankAccount bankAccount = new BankAccount(
                    bankNameField.getText().toString().trim(),
                    bankAddressField.getText().toString().trim(),
                    swiftCodeField.getText().toString().trim(),
                    accountNameField.getText().toString().trim(),
                    accountNumberField.getText().toString().trim()
                    );
            if(bankAccount.isValid()) {
                showLoading();
                PaymentRequests.addBankAccount(bankAccount, saveCallback);
            } else {
                // An invalid account sends no request. The screen stays open with the typed values
                // so they can be corrected.
                Toast.makeText(this, R.string.bank_info_missing, Toast.LENGTH_LONG).show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * One callback instance serves every save attempt. The Boolean result is not inspected, so any
     * success response closes the screen.
     */
    private final RequestCallback<Boolean> saveCallback = new RequestCallback<Boolean>() {
        @Override
        public void onSuccess(Boolean aBoolean, boolean isRequestFinish) {
            if (isActive()) {
                hideLoading();
                Toast.makeText(FinancialDetailsActivity.this, R.string.change_update_success, Toast.LENGTH_SHORT).show();
                finish();
            }
        }

        @Override
        public void onFailure(String errMsg) {
            // On failure the typed values remain in the fields, so the user can fix them and press
            // Done again.
            if (isActive()) {
                hideLoading();
                showErrorDialog(null, errMsg, false);
            }
        }
    };
}
