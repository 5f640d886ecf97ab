/*
 * Collects card details on a screen that either saves a new card or pays an order, sending the
 * request through Stripe or Adyen and returning the outcome to the caller. The mode is fixed in
 * onCreate: with no order in the intent the screen only adds a card, otherwise it pays with either
 * a passed saved card or newly entered details. The pay button reads the form through
 * encryptCardInput, which validates the fields and builds an Adyen client Card, converted by
 * toStripeCard when Stripe is used. Every request reports to paymentCallback, which hides the
 * loader and ends the screen through finishWithResult; Stripe results arriving in onActivityResult
 * are confirmed through the same callback.
 */
package com.velnevio.ringmd.screens.payment

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import app.ViewIds
import app.api.PaymentRequests
import app.api.RequestCallback
import app.util.AnalyticsTracker
import app.util.FormValidator
import app.util.ResourceHelper
import app.util.ViewUtils
import com.adyen.clientencryption.Card
import com.velnevio.ringmd.application.RingApplication
import com.velnevio.ringmd.customview.RingButton
import com.velnevio.ringmd.customview.RingEditText
import com.velnevio.ringmd.customview.RingTextView
import com.velnevio.ringmd.datamodel.model.HistoryCard
import com.velnevio.ringmd.datamodel.model.payment.Order
import com.velnevio.ringmd.evideodoc.R
import com.velnevio.ringmd.screens.base.ContentDetailActivity
import com.stripe.android.ApiResultCallback
import com.stripe.android.PaymentIntentResult
import com.stripe.android.Stripe
import com.stripe.android.model.StripeIntent
import java.util.Date

class PayByCreditCardActivity : ContentDetailActivity() {

    /**
     * Null means add-card mode; read from the "X_ORDER" extra in onCreate.
     */
    private var order: Order? = null
    /**
     * Saved card chosen for payment; while non-null, a pay click charges it instead of reading the
     * form.
     */
    private var historyCard: HistoryCard? = null
    /**
     * Set once in onCreate from whether an order was passed; it picks the request sent on click
     * and how paymentCallback reports results.
     */
    private var isAddingCard: Boolean = false

    /**
     * Switches from a saved card to manual entry: clearing historyCard makes the next pay click
     * read the form, and showCard(null) empties and re-enables the fields.
     */
    private val addCardListener = View.OnClickListener {
        AnalyticsTracker.logButtonClick("Add", pageName)
        historyCard = null
        showCard(null)
    }
    /**
     * Hides the keyboard, then takes one of three paths: add a card, pay with the saved card, or
     * pay with the card typed into the form. The loader is shown only once a request is actually
     * sent, so a form that fails validation leaves the screen as it was.
     */
    private val payClickListener = View.OnClickListener {
        AnalyticsTracker.logButtonClick("Pay and connect", pageName)
        ViewUtils.hideKeyboard(findViewById(ViewIds.card_name_edt), this@PayByCreditCardActivity)
        if (isAddingCard) {
            val card = encryptCardInput()
            if (card != null) {
                showLoading()
                if (encryptionEnabled)
                    PaymentRequests.addStripeCard(toStripeCard(card), paymentCallback)
                else
                    PaymentRequests.addAdyenCard(card, paymentCallback)
            }
        } else {
            if (historyCard != null) {
                showLoading()
                // order is non-null here because isAddingCard is false only when an order was
                // passed.
                PaymentRequests.payWithSavedCard(this@PayByCreditCardActivity,
                    order!!.id,
                    "Order",
                    historyCard,
                    paymentCallback)
            } else {
                val card = encryptCardInput()
                if (card != null) {
                    showLoading()
                    if (encryptionEnabled)
                        PaymentRequests.payWithStripe(this@PayByCreditCardActivity,
                            order!!.id,
                            "Order",
                            toStripeCard(card),
                            paymentCallback)
                    else
                        PaymentRequests.payWithAdyen(order!!.id,
                            "Order",
                            card,
                            paymentCallback)
                }
            }
        }
    }
    /**
     * In add mode a failure shows a dialog and keeps the screen open for another try; in pay mode
     * a failure closes the screen with the error message. A non-empty success response is shown as
     * a toast only when adding a card.
     */
    private val paymentCallback = object : RequestCallback<String>() {

        override fun onSuccess(response: String?, isRequestFinish: Boolean) {
            hideLoading()
            if (isAddingCard && !TextUtils.isEmpty(response))
                Toast.makeText(this@PayByCreditCardActivity, response, Toast.LENGTH_LONG).show()
            finishWithResult(true, null)
        }

        override fun onFailure(errorMsg: String) {
            hideLoading()
            if (isAddingCard) {
                showErrorDialog(null, errorMsg, false)
            } else
                finishWithResult(false, errorMsg)
        }
    }

    /**
     * Passes every activity result to Stripe with the publishable key; a returned intent whose
     * status is Succeeded, RequiresConfirmation or RequiresCapture is confirmed with the server
     * through confirmStripePayment, and any other status fails with an empty message.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Stripe(
            this,
            RingApplication.apiInformation.stripe_publishable_key
        ).onPaymentResult(requestCode, data, object : ApiResultCallback<PaymentIntentResult> {

            override fun onError(e: Exception) {
                // A null exception message becomes an empty error string.
                paymentCallback.onFailure(e.message ?: "")
            }

            override fun onSuccess(result: PaymentIntentResult) {
                val paymentIntent = result.intent
                when (paymentIntent.status) {
                    StripeIntent.Status.Succeeded, StripeIntent.Status.RequiresConfirmation, StripeIntent.Status.RequiresCapture -> {
                        PaymentRequests.confirmStripePayment(paymentIntent.id,
                            paymentCallback)
                    }
                    else -> {
                        paymentCallback.onFailure("")
                    }
                }
            }
        })
    }

    override fun onBackPressed() {
        super.onBackPressed()
        AnalyticsTracker.logButtonClick("Back", pageName)
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pay_by_credit_card_activity)
        inflateBottomLayout(R.layout.pay_by_credit_card_bottom)
        findViewById<RingEditText>(ViewIds.card_number_edt).addTextChangedListener(FormValidator.CardNumberWatcher())
        findViewById<RingEditText>(ViewIds.card_expiry_edt).addTextChangedListener(FormValidator.ExpiryDateWatcher())
        findViewById<RingButton>(ViewIds.pay_btn).setOnClickListener(payClickListener)

        // Both extras may be absent: a missing order selects add-card mode, and a missing card
        // leaves the form empty and editable.
        order = intent.getParcelableExtra("X_ORDER")
        isAddingCard = order == null

        if (isAddingCard) {
            setTitle(R.string.add_card)
            // INVISIBLE hides the button while keeping its space in the layout.
            findViewById<RingTextView>(ViewIds.add_new_btn).visibility = View.INVISIBLE
            findViewById<RingButton>(ViewIds.pay_btn).setText(R.string.add_card)
        } else {
            setTitle(R.string.payment_details)
            findViewById<RingTextView>(ViewIds.add_new_btn).setOnClickListener(addCardListener)
            findViewById<RingButton>(ViewIds.pay_btn).setText(R.string.pay)
        }

        historyCard = intent.getParcelableExtra("X_HISTORY_CARD")
        showCard(historyCard)
    }

    // region private fun
    private fun toStripeCard(card: Card): com.stripe.android.model.Card {
        val cardNumber = card.number
        val expMonth = card.expiryMonth.toInt()
        val expYear = card.expiryYear.toInt()
        val cardCVC = card.cvc
        val builder = com.stripe.android.model.Card.Builder(cardNumber, expMonth, expYear, cardCVC)
        val name = card.cardHolderName
        builder.name(name)
        return builder.build()
    }

    /**
     * Returns null after a toast or the validators' feedback when any field is invalid, and the
     * click listener sends nothing on null.
     */
    private fun encryptCardInput(): Card? {
        //Firstly check if all fields are valid
        val cardNameEdt = findViewById<RingEditText>(ViewIds.card_name_edt)
        if (TextUtils.isEmpty(cardNameEdt!!.text.toString())) {
            Toast.makeText(
                this@PayByCreditCardActivity,
                getString(R.string.error_card_holder_name),
                Toast.LENGTH_LONG
            ).show()
            return null
        }
        if (!FormValidator.validateCardNumber(
                findViewById(ViewIds.card_number_edt),
                R.color.text_dark_gray
            ) ||
            !FormValidator.validateCardExpiry(findViewById(ViewIds.card_expiry_edt)) ||
            !FormValidator.validateCardCode(findViewById(ViewIds.card_cvv_edt))
        ) {
            return null
        }
        //Encrypt card input
        val cardParts: Array<String> =
            findViewById<RingEditText>(ViewIds.card_expiry_edt).text.toString()
                .split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // Splits the expiry text on "/", so "07/27" gives month "07" and year "2027"; this runs
        // only after validateCardExpiry has accepted the field.
        val expiryYear = "20" + cardParts[1]
        val expiryMonth = cardParts[0]
        val builder: Card.Builder = Card.Builder(Date())
        // Trimming with it <= ' ' drops leading and trailing spaces and control characters; dashes
        // are also removed from the number, so "4242-4242-4242-4242" becomes "4242424242424242".
        builder.setHolderName(findViewById<RingEditText>(ViewIds.card_name_edt).text.toString().trim { it <= ' ' })
        builder.setNumber(findViewById<RingEditText>(ViewIds.card_number_edt).text.toString().trim { it <= ' ' }.replace("-", ""))
        builder.setExpiryMonth(expiryMonth)
        builder.setExpiryYear(expiryYear)
        builder.setCvc(findViewById<RingEditText>(ViewIds.card_cvv_edt).text.toString().trim { it <= ' ' })
        return builder.build()
    }

    /**
     * Always sets RESULT_OK, so the caller must read the boolean success extra and
     * "X_ERROR_MESSAGE", which is null on success.
     */
    private fun finishWithResult(result: Boolean, errorMessage: String?) {
        val intent = Intent()
        intent.putExtra("com.velnevio.ringmd.ACTION_SUCCESS", result)
        intent.putExtra("X_ERROR_MESSAGE", errorMessage)
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun getPageName(): String {
        return "Pay by credit card page"
    }

    /**
     * A null card blanks and unlocks all four fields for entry; a saved card fills them and locks
     * them. The number is shown after the card_format prefix string, the CVV shows the fixed
     * cvv_format text, and the expiry year is reduced modulo 100, so 2027 shows as 27.
     */
    private fun showCard(card: HistoryCard?) {
        val fieldEnabled = card == null
        findViewById<RingEditText>(ViewIds.card_name_edt).setText(if (fieldEnabled) "" else card!!.cardHolderName)
        findViewById<RingEditText>(ViewIds.card_name_edt).isEnabled = fieldEnabled
        val cardNumber = if (fieldEnabled) "" else ResourceHelper.getCleanString(
            resources,
            R.string.card_format
        ) + card!!.cardNumber
        findViewById<RingEditText>(ViewIds.card_number_edt).setText(cardNumber)
        findViewById<RingEditText>(ViewIds.card_number_edt).isEnabled = fieldEnabled
        if (fieldEnabled)
            findViewById<RingEditText>(ViewIds.card_expiry_edt).setText("")
        else
            findViewById<RingEditText>(ViewIds.card_expiry_edt).setText(
                getString(
                    R.string.card_expiry_format, card!!.cardExpiryMonth, (card.cardExpiryYear % 100)
                )
            )
        findViewById<RingEditText>(ViewIds.card_expiry_edt).isEnabled = fieldEnabled
        findViewById<RingEditText>(ViewIds.card_cvv_edt).setText(if (fieldEnabled) "" else getString(R.string.cvv_format))
        findViewById<RingEditText>(ViewIds.card_cvv_edt).isEnabled = fieldEnabled
    }

    companion object {
        // true: card payments go through Stripe, false: through Adyen
        private var encryptionEnabled = true;
        /**
         * Passing a null order opens the screen in add-card mode; a null historyCard starts with
         * an empty form.
         */
        fun createIntent(context: Context, order: Order?, historyCard: HistoryCard?): Intent {
            val intent = Intent(context, PayByCreditCardActivity::class.java)
            intent.putExtra("X_ORDER", order)
            intent.putExtra("X_HISTORY_CARD", historyCard)
            return intent
        }

    }
    // endregion
}
