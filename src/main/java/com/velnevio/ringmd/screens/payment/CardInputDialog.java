/*
 * Builds the card entry form, with text fields for the number and CVV and two spinners for the
 * expiry month and year that start on "nothing picked". The checkout button calls onClick, which
 * checks the fields, builds an Adyen client-encryption Card that also carries the logged-in user's
 * name, and passes it to the listener. onClick reads the views created in onCreateView. Those
 * references are cleared in onDestroyView. setCardAddedListener must be called before checkout or
 * the dialog will not accept input.
 */
package com.velnevio.ringmd.screens.payment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import adapter.HintArrayAdapter;
import app.util.FormValidator;
import app.util.ViewUtils;

import com.adyen.clientencryption.Card;
import com.velnevio.ringmd.application.SessionManager;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseRingDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Collects the card number, CVV and expiry, then hands the built Card to the CardAddedListener.
 */
public class CardInputDialog extends BaseRingDialog implements BaseRingDialog.ButtonClickListener  {

    private EditText cvvInput;
    private EditText numberInput;
    private Spinner monthSpinner;
    private Spinner yearSpinner;
    private SelectPaymentCardsFragment.CardAddedListener cardAddedListener;
    /**
     * Captured when the dialog is constructed; the year list starts at that calendar year.
     */
    private Calendar calendar;

    public CardInputDialog() {
        calendar = Calendar.getInstance();
    }

    public static CardInputDialog newInstance() {
        CardInputDialog dialog = new CardInputDialog();
        return dialog;
    }

    private void populateExpirySpinners() {
        String[] monthValues = new String[12];
        int month = 0;
        while (month < 12) {
            // The index is evaluated before the pre-increment, so index 0 gets "01" and index 11
            // gets "12".
            monthValues[month] = String.format(Locale.US, "%02d", ++month);
        }
        HintArrayAdapter adapter = new HintArrayAdapter(getActivity(), monthValues, getString(R.string.card_expire_month_hint), 
            R.layout.simple_text_row_bold);
        monthSpinner.setAdapter(adapter);
        // Selecting position getCount() is what onClick treats as no month picked, so the spinner
        // opens without an expiry chosen.
        monthSpinner.setSelection(adapter.getCount());
        int year = calendar.get(Calendar.YEAR);
        // Thirty entries: if the current year is Y, the list runs from Y to Y+29.
        String yearValues[] = new String[30];
        for (int idx = 0; idx < yearValues.length; idx++) {
            yearValues[idx] = String.valueOf(year + idx);
        }
        adapter = new HintArrayAdapter(getActivity(), yearValues, getString(R.string.card_expire_year_hint), 
            R.layout.simple_text_row_bold);
        yearSpinner.setAdapter(adapter);
        // As with the month spinner, this starts on the position that onClick rejects.
        yearSpinner.setSelection(adapter.getCount());
    }

    public void setCardAddedListener(SelectPaymentCardsFragment.CardAddedListener cardAddedListener) {
        this.cardAddedListener = cardAddedListener;
    }

    @Override
    public void onClick(DialogFragment dialog, int which) {
        FragmentActivity activity = getActivity();
        ViewUtils.hideKeyboard(numberInput, activity);
        // The dialog stays open when the number or CVV is invalid, no expiry month or year is
        // picked, or no listener is set. It is dismissed only after the listener receives the card.
        if (FormValidator.validateCardNumber(numberInput, R.color.text_gray_default)
                && FormValidator.validateCardCode(cvvInput) && cardAddedListener != null
                && monthSpinner.getSelectedItemPosition() < monthSpinner.getAdapter().getCount()
                && yearSpinner.getSelectedItemPosition() < yearSpinner.getAdapter().getCount()) {
                // The builder receives the current time when the card is built.
                Card.Builder builder = new Card.Builder(new Date());
                // Hyphens and surrounding whitespace are removed, so the number reaches the
                // builder without separators.
                builder.setNumber(numberInput.getText().toString().trim().replaceAll("-", ""));
                builder.setCvc(cvvInput.getText().toString().trim());
                builder.setExpiryMonth((String) monthSpinner.getSelectedItem());
                builder.setExpiryYear((String) yearSpinner.getSelectedItem());
                // The holder name comes from the logged-in user in SessionManager, not from the
                // form.
                builder.setHolderName(SessionManager.getInstance(activity).getUser().getName());
                Card encryptedCard = builder.build();
                cardAddedListener.onCardCreated(encryptedCard);
                dismiss();
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle(R.string.payment_details);
        View view = inflater.inflate(R.layout.card_input, container, false);
        cvvInput = (EditText) view.findViewById(R.id.card_cvv);
        numberInput = (EditText) view.findViewById(R.id.card_number);
        numberInput.addTextChangedListener(new FormValidator.CardNumberWatcher());
        yearSpinner = (Spinner) view.findViewById(R.id.year_selector);
        monthSpinner = (Spinner) view.findViewById(R.id.month_selector);
        populateExpirySpinners();
        setPositiveButton(R.string.checkout, this, false);
        setView(view);
        // The returned view comes from BaseRingDialog after the title, content view and positive
        // button have been set on it.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view references are dropped so the dialog holds no destroyed views; onCreateView
        // assigns them again when the view is recreated.
        numberInput = null;
        cvvInput = null;
        monthSpinner = null;
        yearSpinner = null;
    }
}
