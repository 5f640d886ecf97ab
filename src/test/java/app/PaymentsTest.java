/*
 * Drives the app's payment screens under Robolectric against a test backend, from package checkout
 * through saved-card payment, result screens, payment history, saved cards, provider packages,
 * bank details, earnings, session price and prescription payment. Each test first seeds the
 * backend and signs in a user, which stores that user's home screen in the shared static field.
 * The tests then click through real activities and hand results back with the back helper. Most UI
 * data arrives asynchronously, so steps wait with waitUntil and idle the main looper before
 * reading views. Most checkout tests share two helpers: checkout builds an 80 EUR package request
 * and opens its checkout, and payWithSavedCard completes payment with the saved card.
 */
package app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velnevio.ringmd.customview.PullEventRecyclerView;
import com.velnevio.ringmd.datamodel.model.PackageRequest;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.doctorprofile.BalanceHistoriesActivity;
import com.velnevio.ringmd.screens.account.ProfileActivity;
import com.velnevio.ringmd.screens.doctorprofile.FinancialDetailsActivity;
import com.velnevio.ringmd.screens.doctorprofile.ManagePackagesActivity;
import com.velnevio.ringmd.screens.doctorprofile.ManageSessionActivity;
import com.velnevio.ringmd.screens.patientprofile.PaymentHistoryActivity;
import com.velnevio.ringmd.screens.payment.PayByCreditCardActivity;
import com.velnevio.ringmd.screens.payment.PayByOtherOptionActivity;
import com.velnevio.ringmd.screens.payment.PaymentActivity;
import com.velnevio.ringmd.screens.payment.SelectPaymentActivity;
import com.velnevio.ringmd.screens.payment.TransactionFailedFragment;
import com.velnevio.ringmd.screens.payment.TransactionResultActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import app.api.PackageRepository;
import app.api.RequestCallback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PaymentsTest extends AppTestSupport {
    /**
     * Home screen of the user signed in most recently. It is set by signInPatient, signInProvider
     * and prescriptionReport, and read by checkout, profileRow and the token lookups, so a sign-in
     * must come before those helpers. Being static, it keeps the previous test's value until a new
     * sign-in replaces it.
     */
    private static Activity home;

    @Test
    public void voucherIsTakenOffTheTotal() throws Exception {
        Activity checkout = checkout();
        assertEquals("EUR 80.00", total(checkout));
        // The voucher is worth 25 and the total drops from 80.00 to 60.00, so the backend takes 25
        // percent off (80 × 0.25 = 20), not a flat 25.
        backend.payments.addVoucher("SPRING25", 25);
        ((EditText) checkout.findViewById(R.id.promo_edt)).setText("SPRING25");
        checkout.findViewById(R.id.apply_voucher_btn).performClick();
        // The discounted total comes back from the backend asynchronously, so the test polls
        // instead of asserting at once.
        waitUntil(() -> "EUR 60.00".equals(total(checkout)));
    }

    @Test
    public void unpaidPaymentIsShownAsFailed() throws Exception {
        Activity checkout = checkout();
        // No markLatestPaid here, so the backend still reports the order unpaid after the
        // saved-card flow.
        checkout.findViewById(R.id.confirm_btn).performClick();
        Activity result = payWithSavedCard(checkout);
        assertTrue(result instanceof TransactionResultActivity);
        // Fragment transactions are committed on the main looper, so the failed fragment is only
        // in the container after idling.
        ShadowLooper.idleMainLooper();
        assertTrue(((AppCompatActivity) result).getSupportFragmentManager().findFragmentById(R.id.content) instanceof TransactionFailedFragment);
    }

    @Test
    public void paidPaymentIsShownAsDone() throws Exception {
        Activity checkout = checkout();
        // Marking the order paid before confirming makes the saved-card flow end in success: the
        // checkout finishes with RESULT_OK and starts no result screen.
        backend.payments.markLatestPaid();
        checkout.findViewById(R.id.confirm_btn).performClick();
        payWithSavedCard(checkout);
        assertTrue(checkout.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(checkout).getResultCode());
        assertEquals(checkout.getString(R.string.payment_successfully), ShadowToast.getTextOfLatestToast());
    }

    /** Another option opens the provider's page the backend names; its return address ends the payment. */
    @Test
    public void otherOptionLoadsTheProvidersPage() throws Exception {
        Activity checkout = checkout();
        checkout.findViewById(R.id.confirm_btn).performClick();
        // Confirming starts the payment methods screen, whose list has two entries: index 0 is the
        // other option used here, and index 1 is the saved card that payWithSavedCard picks.
        Activity methods = follow(checkout);
        ListView list = methods.findViewById(R.id.payment_methods_listview);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Activity page = follow(methods);
        assertTrue(page instanceof PayByOtherOptionActivity);
        WebView web = page.findViewById(R.id.webview);
        // The backend names its own return address with success=false, and the web view must load
        // exactly that URL.
        String address = backend.baseUrl() + "/payments/return?success=false";
        assertEquals(address, shadowOf(web).getLastLoadedUrl());
        // The web view client claims the return address instead of loading it, and that is what
        // finishes the page.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, address));
        assertTrue(page.isFinishing());
        // The default is true, so this passes only if the page set the success extra to false
        // explicitly.
        assertFalse(shadowOf(page).getResultIntent().getBooleanExtra("com.velnevio.ringmd.ACTION_SUCCESS", true));
    }

    /**
     * Each attempt in this test breaks exactly one field and leaves the others valid, so each
     * refusal comes from that field alone.
     */
    @Test
    public void cardChecksRefuseShortNumberBadCvvAndMonth13() throws Exception {
        // Called only for its side effects: a signed-in patient and a seeded backend. The card
        // screen is opened directly with null arguments.
        checkout();
        Activity card = open(PayByCreditCardActivity.class, PayByCreditCardActivity.Companion.createIntent(
                org.robolectric.RuntimeEnvironment.getApplication(), null, null));
        // A 12-digit number is rejected before the expiry or CVV is checked.
        type(card, "Card Holder", "4242 4242 4242", "12/30", "123");
        assertEquals(card.getString(R.string.error_card_holder_number_too_short), ShadowToast.getTextOfLatestToast());
        // The month 13 makes the expiry invalid even though the number is now 16 digits.
        type(card, "Card Holder", "4242424242424242", "13/30", "123");
        assertEquals(card.getString(R.string.error_card_holder_expiry_invalid), ShadowToast.getTextOfLatestToast());
        // A two-digit CVV shows no asserted toast. The refusal shows instead as focus moving to
        // the CVV field and the screen staying open.
        type(card, "Card Holder", "4242424242424242", "12/30", "12");
        assertTrue(card.findViewById(R.id.card_cvv_edt).hasFocus());
        assertFalse(card.isFinishing());
    }

    @Test
    public void paidOrderIsListedInPaymentHistoryWithItsReceipt() throws Exception {
        // checkout leaves one package order for the "Package Doctor" at 80 EUR. Marking it paid is
        // what puts it in the history.
        checkout();
        backend.payments.markLatestPaid();
        Activity history = profileRow(R.id.purchase_history_container);
        assertTrue(history instanceof PaymentHistoryActivity);
        RecyclerView rows = ((PullEventRecyclerView) history.findViewById(R.id.payment_history_list)).getRecyclerView();
        // The history loads asynchronously, and one paid order must give exactly one row.
        waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1);
        ShadowLooper.idleMainLooper();
        // The view holder is only bound after the pending layout pass that idling the looper runs.
        View row = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Package Doctor", ((TextView) row.findViewById(R.id.provider_name)).getText().toString());
        assertEquals("EUR 80.00", ((TextView) row.findViewById(R.id.amount_content)).getText().toString());
        // Tapping a row asks the system to view the order's receipt. The URL ends with the order
        // id shown in that row plus ".pdf".
        row.performClick();
        Intent receipt = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, receipt.getAction());
        assertTrue(receipt.getDataString().endsWith(((TextView) row.findViewById(R.id.order_id_content)).getText() + ".pdf"));
    }

    @Test
    public void savedCardIsDeletedFromManagePayments() throws Exception {
        long me = signInPatient();
        // Two saved cards, which are told apart later by their last digits "1111" and "2222".
        backend.payments.addCard(me, "Card Holder", "1111", 12, 2030);
        backend.payments.addCard(me, "Card Holder", "2222", 12, 2031);
        Activity manage = profileRow(R.id.balance_container);
        RecyclerView cards = manage.findViewById(R.id.list);
        // Two cards at first show as three list items. After the done menu item, the list holds
        // just the two cards, so position 0 is the "1111" card.
        waitUntil(() -> cards.getAdapter().getItemCount() == 3);
        shadowOf(manage).clickMenuItem(R.id.action_done);
        ShadowLooper.idleMainLooper();
        assertEquals(2, cards.getAdapter().getItemCount());
        // The delete button only asks for confirmation. The card goes away after the positive
        // button of the "delete_card_dialog" fragment is clicked.
        cards.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card_delete).performClick();
        ShadowLooper.idleMainLooper();
        ((DialogFragment) ((AppCompatActivity) manage).getSupportFragmentManager().findFragmentByTag("delete_card_dialog"))
                .getView().findViewById(R.id.dlg_btn_positive).performClick();
        // The deletion goes through the backend, so the list shrinks asynchronously from two items
        // to one, and the remaining card must be "2222".
        waitUntil(() -> cards.getAdapter().getItemCount() == 1);
        ShadowLooper.idleMainLooper();
        assertEquals("2222", ((TextView) cards.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card_number)).getText().toString());
        // The backend itself is checked too, using the auth token cached for the home screen's
        // user: exactly one recurring card remains.
        assertEquals(1, request("GET", "/api/v4.2/recurring_details.json?user_token="
                + app.cache.AppCache.getInstance(home).getAuthToken(), null).getAsJsonArray().size());
    }

    @Test
    public void practitionerAddsAndArchivesAPackageThatPatientsThenNoLongerSee() throws Exception {
        long me = signInProvider("practitioner");
        // signInProvider has already set home for this provider, so the screen loads the
        // provider's own packages.
        Activity manage = open(ManagePackagesActivity.class, new Intent());
        manage.findViewById(R.id.add_btn).performClick();
        ShadowLooper.idleMainLooper();
        View form = ((DialogFragment) ((AppCompatActivity) manage).getSupportFragmentManager().findFragmentByTag("package_form")).getView();
        ((EditText) form.findViewById(R.id.package_name)).setText("Five sessions");
        // Only the name is filled in, so the form is refused with the incomplete toast. The same
        // dialog view stays on screen for the next attempt.
        form.findViewById(R.id.dlg_btn_positive).performClick();
        assertEquals(manage.getString(R.string.screens_package_incomplete), ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.package_sessions)).setText("5");
        ((EditText) form.findViewById(R.id.price)).setText("100");
        ((EditText) form.findViewById(R.id.package_currency)).setText("EUR");
        // With sessions, price and currency also set, the package is saved and shows as the single
        // item in the list.
        form.findViewById(R.id.dlg_btn_positive).performClick();
        RecyclerView list = manage.findViewById(R.id.list);
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        // The public package list is read straight from the backend, so this checks what patients
        // are offered, not only this screen.
        assertEquals(1, patientsSee(me));
        // After the menu item with id 2, both the provider's list and the public list drop from
        // one package to zero.
        shadowOf(manage).clickMenuItem(2);
        waitUntil(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(0, patientsSee(me));
    }

    @Test
    public void bankAccountNeedsEveryFieldAndIsKept() throws Exception {
        signInProvider("doctor");
        Activity bank = open(FinancialDetailsActivity.class, new Intent());
        int[] fields = {R.id.bank_name, R.id.bank_address, R.id.swift_code, R.id.account_name, R.id.account_n0};
        // Fills every field but the last (account_n0), giving "Value 0" to "Value 3", so the first
        // save must fail with the missing-info toast.
        for (int i = 0; i < fields.length - 1; i++) {
            ((EditText) bank.findViewById(fields[i])).setText("Value " + i);
        }
        shadowOf(bank).clickMenuItem(R.id.action_done);
        assertEquals(bank.getString(R.string.bank_info_missing), ShadowToast.getTextOfLatestToast());
        ((EditText) bank.findViewById(R.id.account_n0)).setText("IE0012345678");
        shadowOf(bank).clickMenuItem(R.id.action_done);
        // Once every field is set, saving goes to the backend and the screen finishes when it
        // succeeds.
        waitUntil(bank::isFinishing);
        // A new screen must reload the saved details. account_name had index 3 in the loop, hence
        // "Value 3".
        Activity again = open(FinancialDetailsActivity.class, new Intent());
        waitUntil(() -> "IE0012345678".equals(((EditText) again.findViewById(R.id.account_n0)).getText().toString()));
        assertEquals("Value 3", ((EditText) again.findViewById(R.id.account_name)).getText().toString());
    }

    /** A patient's paid package shows in the practitioner's earnings: this month's total and the row. */
    @Test
    public void paidPackageShowsInTheProvidersEarnings() throws Exception {
        long me = signInProvider("practitioner");
        // The package costs 80 for four sessions and belongs to the signed-in practitioner.
        long pkg = backend.directory.addPackage(me, "Four sessions", "80", 4);
        JsonObject patient = DirectoryTest.signUpIn("patient", "Paying Patient");
        // The package request is posted directly to the API as the new patient, using the
        // authentication_token that signUpIn returns.
        JsonObject body = com.google.gson.JsonParser.parseString("{\"package_request\":{\"package_id\":" + pkg
                + ",\"receiver_id\":" + me + "}}").getAsJsonObject();
        body.add("user_token", patient.get("authentication_token"));
        request("POST", "/api/v5/patient/package_requests.json", body);
        // Paying the request is what makes it count as earnings for the provider.
        backend.payments.markLatestPaid();
        Activity profile = open(ProfileActivity.class, new Intent());
        // The profile rows appear asynchronously, so the payments row may be missing at first.
        waitUntil(() -> profile.findViewById(R.id.payments_container) != null);
        profile.findViewById(R.id.payments_container).performClick();
        Activity earnings = next(profile);
        assertTrue(earnings instanceof BalanceHistoriesActivity);
        RecyclerView list = earnings.findViewById(R.id.list);
        // Two rows are expected: position 0 holds this month's total and position 1 holds the
        // single payment.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        ShadowLooper.idleMainLooper();
        assertEquals("EUR 80.00", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txt_earnings)).getText().toString());
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Paying Patient", ((TextView) row.findViewById(R.id.client_name)).getText().toString());
        assertEquals("EUR 80.00", ((TextView) row.findViewById(R.id.amount_content)).getText().toString());
    }

    /** The doctor's session price: confirm only once it differs, then kept by the backend. */
    @Test
    public void sessionPriceIsConfirmedOnlyWhenChanged() throws Exception {
        long me = signInProvider("doctor");
        Activity session = open(ManageSessionActivity.class, new Intent());
        // The price starts without a changed value, so confirm begins disabled.
        EditText price = session.findViewById(R.id.price_edt);
        View confirm = session.findViewById(R.id.confirm_btn);
        assertFalse(confirm.isEnabled());
        price.setText("55");
        assertTrue(confirm.isEnabled());
        // Zero and a lone "." both disable confirm, so only a positive, readable price that
        // differs from the stored one enables it.
        price.setText("0");
        assertFalse(confirm.isEnabled());
        price.setText(".");
        assertFalse(confirm.isEnabled());
        price.setText("55");
        // Pending main-looper work from the last text change runs before the click.
        ShadowLooper.idleMainLooper();
        confirm.performClick();
        waitUntil(session::isFinishing);
        // The backend profile now holds 55, which shows the price was sent and kept.
        assertEquals(55, backend.accounts.byId(me).profile.get("price").getAsInt());
    }

    /** A prescription picked up and paid: the report then shows it waiting at the chosen pharmacy. */
    @Test
    public void prescriptionPickedUpIsPaidAndWaitsAtThePharmacy() throws Exception {
        Activity report = prescriptionReport("rxpick", true);
        Activity checkout = next(report);
        // The checkout needs its order and both spinners ready before the delivery choice can
        // change the total.
        waitUntil(() -> options(checkout));
        // Delivery is the default: 10 tablets × 1.20 = 12.00, plus the 5.00 delivery fee, gives
        // 17.00.
        assertEquals("EUR 17.00", total(checkout));
        tap(checkout.findViewById(R.id.pick_up_radio_btn));
        // Choosing pick-up drops the delivery fee, leaving the 12.00 medicine cost the report
        // showed.
        assertEquals("EUR 12.00", total(checkout));
        backend.payments.markLatestPaid();
        tap(checkout.findViewById(R.id.confirm_btn));
        // Paid before confirming, so the checkout starts nothing after the payment screens and
        // just returns RESULT_OK to the report.
        assertEquals(null, payWithSavedCard(checkout));
        assertEquals(Activity.RESULT_OK, shadowOf(checkout).getResultCode());
        back(checkout, report);
        TextView state = report.findViewById(R.id.prescription_state_txt);
        // The report reloads after the result, so the test waits until the pending-collection
        // state is both set and visible.
        waitUntil(() -> report.getString(R.string.state_pending_collection).contentEquals(state.getText()) && state.isShown());
        TextView pharmacy = report.findViewById(R.id.location_name_txt);
        assertTrue(pharmacy.isShown());
        assertEquals("City Pharmacy", pharmacy.getText().toString());
        assertFalse(report.findViewById(R.id.pay_prescription_btn).isShown());
    }

    /**
     * A prescription delivered to a patient who signed up without a phone: shipping needs one, the
     * postal code looks up the address, and once paid the report shows where it goes.
     */
    @Test
    public void prescriptionDeliveryNeedsShippingInformation() throws Exception {
        Activity report = prescriptionReport("rxship", false);
        Activity checkout = next(report);
        waitUntil(() -> options(checkout));
        // With no phone on file, confirming opens the shipping form instead of the payment
        // methods.
        tap(checkout.findViewById(R.id.confirm_btn));
        Activity shipping = next(checkout);
        EditText phone = shipping.findViewById(R.id.phone_value_edt);
        EditText postal = shipping.findViewById(R.id.postal_code_edt);
        EditText address = shipping.findViewById(R.id.address_edt);
        // The empty form is refused on the phone first, with the generic empty-field error that
        // names the phone number label.
        tap(shipping.findViewById(R.id.confirm_btn));
        assertEquals(shipping.getString(R.string.error_empty, shipping.getString(R.string.phone_number)), ShadowToast.getTextOfLatestToast());
        phone.setText("851234567");
        postal.setText("D02 X285");
        // Setting text does not fire the focus listener, so leaving the postal code field is
        // simulated by calling it with hasFocus false. That starts the address lookup.
        postal.getOnFocusChangeListener().onFocusChange(postal, false);
        waitUntil(() -> "1 Main St, Dublin".equals(address.getText().toString()));
        tap(shipping.findViewById(R.id.confirm_btn));
        waitUntil(shipping::isFinishing);
        back(shipping, checkout);
        // The prescription's order id comes from the backend, read through the request id that the
        // report was opened with.
        JsonObject prescription = request("GET", "/api/v5/patient/requests/" + report.getIntent().getLongExtra("X_REQUEST_ID", -1)
                + ".json?user_token=" + AppointmentsTest.token("rxship-patient@example.com"), null).getAsJsonObject().getAsJsonObject("prescription");
        // This order is marked paid by its id because the shipping step ran in between.
        backend.payments.markPaid(prescription.getAsJsonObject("order").get("id").getAsLong());
        // Shipping has already returned to the checkout, so this only goes through the payment
        // methods and card screens, and the checkout starts nothing more.
        assertEquals(null, payWithSavedCard(checkout));
        back(checkout, report);
        TextView recipient = report.findViewById(R.id.delivery_recipient_value_txt);
        waitUntil(recipient::isShown);
        // The recipient line joins the patient's name with the phone typed on the shipping form,
        // in parentheses.
        assertEquals("Test patient (851234567)", recipient.getText().toString());
        assertEquals("1 Main St, Dublin", ((TextView) report.findViewById(R.id.delivery_address_value_txt)).getText().toString());
    }

    /**
     * After a completed consultation the clinic's instant doctor writes a report prescribing ten
     * paracetamol tablets (EUR 1.20 each); the patient, with a saved card (and a phone, if given), opens it from
     * the drawer's reports and taps pay, its estimated cost the pick-up price.
     */
    private static Activity prescriptionReport(String name, boolean phone) throws Exception {
        // ids[0] is the completed request that gets the report, and ids[1] is the doctor account
        // marked as instant.
        long[] ids = AppointmentsTest.completed(name, "Sore throat");
        backend.accounts.byId(ids[1]).user.addProperty("is_doctor_instant", true);
        backend.deliveries.addPickUpLocation("City Pharmacy", "1 Main St, Dublin", "D02X285");
        // This fee makes up the difference between the delivery total and the pick-up total at
        // checkout.
        backend.deliveries.setDeliveryFee("EUR 5.00");
        // The doctor's report prescribes quantity 10 of medicine 1, which prices at 12.00 for
        // pick-up.
        AppointmentsTest.api("PUT", "/api/v5/doctor/requests/" + ids[0] + ".json?user_token=" + AppointmentsTest.token(name + "-doctor@example.com"),
                null, "{\"request\":{\"summary_note\":\"Rest\",\"prescription_items_attributes\":[{\"medicine_id\":1,\"amount\":500,\"quantity\":10}]}}");
        long patient = AppointmentsTest.signIn(name + "-patient@example.com").get("id").getAsLong();
        // Without a phone, the checkout sends the patient through the shipping form, as the
        // delivery test needs.
        if (phone) {
            AppointmentsTest.api("PUT", "/api/v5/patient/patient_profiles/" + patient + ".json", AppointmentsTest.token(name + "-patient@example.com"),
                    "{\"user\":{\"phone_code\":\"+353\",\"phone_raw_number\":\"851234567\"}}");
        }
        backend.payments.addCard(patient, "Card Holder", "4242", 12, 2030);
        // Logging in replaces home, so the drawer, token lookups and later helpers use this
        // patient.
        home = follow(StartTest.logIn(name + "-patient@example.com", "secret1"));
        ConversationsTest.openMenu(home, R.string.consultation_reports);
        Activity reports = next(home);
        RecyclerView rows = ((PullEventRecyclerView) reports.findViewById(R.id.appointments_list)).getRecyclerView();
        // The patient has just this one completed consultation, so the single row is its report.
        waitUntil(() -> rows.getChildCount() == 1);
        tap(rows.getChildAt(0));
        Activity report = next(reports);
        View pay = report.findViewById(R.id.pay_prescription_btn);
        waitUntil(pay::isShown);
        TextView cost = report.findViewById(R.id.prescription_price_value_txt);
        assertTrue(cost.isShown());
        // The report quotes the pick-up price, not the delivery price, before any option is
        // chosen.
        assertEquals("EUR 12.00", cost.getText().toString());
        pay.performClick();
        return report;
    }

    /** The checkout's order, delivery slots and pick-up places have arrived. */
    private static boolean options(Activity checkout) {
        // Both spinner selections are required, not just the total, since the pick-up radio needs
        // the pick-up places loaded.
        return total(checkout) != null && ((Spinner) checkout.findViewById(ViewIds.delivery_spinner)).getSelectedItem() != null
                && ((Spinner) checkout.findViewById(ViewIds.pick_up_spinner)).getSelectedItem() != null;
    }

    /** How many packages of the provider the app offers a guest or patient. */
    private static int patientsSee(long provider) throws Exception {
        // Uses the public endpoint with no token, so it counts what any patient or guest would be
        // offered.
        return request("GET", "/api/v5/public/doctors/" + provider + "/packages.json", null).getAsJsonArray().size();
    }

    /** Signs in a new approved provider of the role and keeps its home screen; returns its id. */
    private static long signInProvider(String role) throws Exception {
        JsonObject account = DirectoryTest.signUpIn(role, "Paid Provider");
        // The provider is approved on the backend before logging in, so the provider screens are
        // reachable.
        backend.accounts.approve(account.get("id").getAsLong());
        home = follow(StartTest.logIn(account.get("email").getAsString(), "secret1"));
        return account.get("id").getAsLong();
    }

    /** Signs in a new patient and keeps its home screen; returns its id. */
    private static long signInPatient() throws Exception {
        home = DirectoryTest.signInPatient();
        // Maps the auth token cached for the new home screen to the backend account, to get the
        // patient's id.
        return backend.accounts.byToken(app.cache.AppCache.getInstance(home).getAuthToken()).id;
    }

    /** Opens the patient's profile from the home drawer and taps the given row. */
    private static Activity profileRow(int row) throws Exception {
        // The avatar in the drawer opens the profile, and the requested row then appears
        // asynchronously.
        drawer(home).findViewById(R.id.avatar).performClick();
        Activity profile = next(home);
        waitUntil(() -> profile.findViewById(row) != null);
        profile.findViewById(row).performClick();
        return next(profile);
    }

    /**
     * Fills in all four card fields and taps pay, then idles the looper so any validation toast or
     * focus change has happened before the caller checks it.
     */
    private static void type(Activity card, String name, String number, String expiry, String cvv) {
        // Clears earlier toasts so a stale message cannot satisfy the next assertion.
        ShadowToast.reset();
        ((EditText) card.findViewById(R.id.card_name_edt)).setText(name);
        ((EditText) card.findViewById(R.id.card_number_edt)).setText(number);
        ((EditText) card.findViewById(R.id.card_expiry_edt)).setText(expiry);
        ((EditText) card.findViewById(R.id.card_cvv_edt)).setText(cvv);
        card.findViewById(R.id.pay_btn).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Chooses the saved card on the payment methods the checkout opens, pays with it, and hands each
     * screen's result back as the system would; returns the screen the checkout starts next, if any.
     */
    static Activity payWithSavedCard(Activity checkout) throws Exception {
        Activity methods = follow(checkout);
        assertTrue(methods instanceof SelectPaymentActivity);
        ListView list = methods.findViewById(R.id.payment_methods_listview);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Index 1 is the saved card. Index 0 would open the other-option web page.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Activity card = next(methods);
        tap(card.findViewById(R.id.pay_btn));
        // The card screen finishes once the backend call returns, and only then does it have a
        // result to hand back.
        waitUntil(card::isFinishing);
        back(card, methods);
        assertTrue(methods.isFinishing());
        back(methods, checkout);
        // Peeks without consuming the intent, so next can still take it. Null means the checkout
        // finished without starting a result screen.
        Intent started = shadowOf(checkout).peekNextStartedActivity();
        return started == null ? null : next(checkout);
    }

    /** Taps the control, which must be shown: performClick works on a hidden one too. */
    static void tap(View control) {
        assertTrue(control.isShown());
        control.performClick();
    }

    /** Hands the finished screen's result to the screen that started it, and lets it take it in. */
    static void back(Activity from, Activity to) {
        // Delivers the finished screen's result to the one that started it, as the system would.
        returnResult(to, from);
        // Idling lets the receiving screen react to the result, for example by finishing or
        // starting the next screen.
        ShadowLooper.idleMainLooper();
    }

    /** A patient with a saved card buys an 80 EUR package and reaches its checkout. */
    private static Activity checkout() throws Exception {
        // The number 40 is passed through as given. Only the 80 EUR package below sets the
        // checkout total.
        long doctor = DirectoryTest.provider("doctor", "Package Doctor", 40);
        long pkg = backend.directory.addPackage(doctor, "Four sessions", "80", 4);
        backend.payments.addCard(signInPatient(), "Card Holder", "4242", 12, 2030);
        // The callback can fire off the test thread, so the request is handed over through an
        // atomic reference.
        AtomicReference<PackageRequest> made = new AtomicReference<>();
        PackageRepository.createPackageRequest(pkg, doctor, new RequestCallback<PackageRequest>() {
            @Override
            public void onSuccess(PackageRequest request, boolean cached) {
                made.set(request);
            }

            // A failure is ignored and leaves the reference null, so the following wait never sees
            // a request.
            @Override
            public void onFailure(String error) {
            }
        });
        waitUntil(() -> made.get() != null);
        // home has already been set by signInPatient, and it serves as the context for the launch
        // intent.
        Activity checkout = open(PaymentActivity.class, PaymentActivity.Launcher.createIntent(home, made.get(), false));
        waitUntil(() -> total(checkout) != null);
        return checkout;
    }

    /** The total line of the order summary, or null before it shows. */
    private static String total(Activity checkout) {
        ViewGroup order = checkout.findViewById(R.id.order_view);
        // The summary is filled asynchronously, and an empty summary means the order has not
        // arrived yet.
        if (order.getChildCount() == 0) {
            return null;
        }
        // The total is always the summary's last row, read from its value text.
        return ((TextView) order.getChildAt(order.getChildCount() - 1).findViewById(R.id.value_txt)).getText().toString();
    }
}
