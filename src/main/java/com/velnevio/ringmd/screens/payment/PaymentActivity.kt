/*
 * Runs a payment summary screen for either a consultation request or a prescription, then hands
 * the selected order to a payment-method screen and reacts to what comes back. onCreate reads the
 * Request and the mode flag from the intent and leaves early when the current order is already
 * paid. Otherwise it lays out the views and loads delivery options and/or the provider; each
 * finished load calls bindPaymentDetails to fill the spinners, the order summary and the provider
 * header. The currentOrder getter and updateOrder both branch on payingForPrescription and
 * deliverySelected, so voucher results land in the same order slot that is displayed and paid.
 * Child screens are started with startActivityForResult, and their request codes route back
 * through onActivityResult, ending in finishWithSuccess or a cancelled result.
 */
package com.velnevio.ringmd.screens.payment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.URLUtil
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import adapter.PickUpLocationAdapter
import adapter.TimeSlotAdapter
import app.ViewIds
import app.delivery.model.DeliveryOptions
import com.velnevio.ringmd.datamodel.delivery.Location
import app.api.DeliveryRepository
import app.api.PaymentRequests
import app.api.ProviderApi
import app.api.RequestCallback
import app.api.RequestService
import app.util.AnalyticsTracker
import app.util.EmptyTextWatcher
import app.util.NetworkMonitor
import app.util.ResourceHelper
import app.util.ViewUtils
import com.nostra13.universalimageloader.core.ImageLoader
import com.velnevio.ringmd.customview.AvatarView
import com.velnevio.ringmd.customview.payment.OrderView
import com.velnevio.ringmd.datamodel.model.Request
import com.velnevio.ringmd.datamodel.model.TimeSlot
import com.velnevio.ringmd.datamodel.model.payment.Order
import com.velnevio.ringmd.datamodel.model.user.Provider
import com.velnevio.ringmd.evideodoc.R
import com.velnevio.ringmd.screens.base.BaseActivity

class PaymentActivity : BaseActivity() {
    /**
     * Set once from the intent in onCreate. It chooses between the prescription orders and
     * request.order everywhere, and it turns on the delivery section.
     */
    private var payingForPrescription: Boolean = false
    /**
     * Assigned from the intent extra in onCreate before anything reads it; currentOrder depends on
     * it, so reading it before onCreate throws UninitializedPropertyAccessException.
     */
    private lateinit var request: Request
    private var pendingPayment: Boolean = false
    /**
     * Stays null until loadDeliveryOptions succeeds with data; setupDeliveryOptions does nothing
     * while it is null.
     */
    private var deliveryInfo: DeliveryOptions? = null
    /**
     * Defaults to true, so the delivery radio starts checked. mDeliveryToggleListener flips it,
     * and currentOrder and updateOrder use it to pick the prescription order.
     */
    private var deliverySelected = true
    /**
     * Never loaded for InstantRequest requests, because startPaymentFlow skips loadProvider for
     * them; showProviderInfo then hides the header.
     */
    private var provider: Provider? = null
    /**
     * Read when the transaction result screen returns; showTransactionResult writes false before
     * launching that screen.
     */
    private var actionSuccess: Boolean = false

    /**
     * Views are looked up lazily on first access, so none may be touched before setContentView in
     * onCreate.
     */
    private val payment_content by lazy { findViewById<View>(ViewIds.payment_content) }
    private val delivery_divider by lazy { findViewById<View>(ViewIds.delivery_divider) }
    private val delivery_container by lazy { findViewById<View>(ViewIds.delivery_container) }
    private val reason_title_txt by lazy { findViewById<TextView>(ViewIds.reason_title_txt) }
    private val reason_edt by lazy { findViewById<EditText>(ViewIds.reason_edt) }
    private val reason_divider by lazy { findViewById<View>(ViewIds.reason_divider) }
    private val reason_container by lazy { findViewById<View>(ViewIds.reason_container) }
    private val promo_title_txt by lazy { findViewById<TextView>(ViewIds.promo_title_txt) }
    private val promo_edt by lazy { findViewById<EditText>(ViewIds.promo_edt) }
    private val promo_divider by lazy { findViewById<View>(ViewIds.promo_divider) }
    private val promo_container by lazy { findViewById<View>(ViewIds.promo_container) }
    private val apply_voucher_btn by lazy { findViewById<Button>(ViewIds.apply_voucher_btn) }
    private val confirm_btn by lazy { findViewById<Button>(ViewIds.confirm_btn) }
    private val pick_up_radio_btn by lazy { findViewById<RadioButton>(ViewIds.pick_up_radio_btn) }
    private val delivery_radio_btn by lazy { findViewById<RadioButton>(ViewIds.delivery_radio_btn) }
    private val pick_up_spinner by lazy { findViewById<Spinner>(ViewIds.pick_up_spinner) }
    private val delivery_spinner by lazy { findViewById<Spinner>(ViewIds.delivery_spinner) }
    private val order_view by lazy { findViewById<OrderView>(ViewIds.order_view) }
    private val nameTxt by lazy { findViewById<TextView>(ViewIds.nameTxt) }
    private val specialtyTxt by lazy { findViewById<TextView>(ViewIds.specialtyTxt) }
    private val checkView by lazy { findViewById<View>(ViewIds.checkView) }
    private val avatarView by lazy { findViewById<AvatarView>(ViewIds.avatarView) }

    /**
     * Example: paying for a prescription with pick-up chosen returns selfPickUpOrder if it is
     * non-null; if it is null, it falls back to prescription.order even in pick-up mode.
     * Consultations always use request.order.
     */
    private val currentOrder: Order
        get() = if (payingForPrescription) {
            if (!deliverySelected && request.prescription.selfPickUpOrder != null) {
                request.prescription.selfPickUpOrder
            } else request.prescription.order

        } else {
            request.order
        }

    override fun getPageName(): String = "Payment summary page"

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.payment_activity)
        setTitle(R.string.payment_summary)
        request = intent.getParcelableExtra(X_REQUEST)
        payingForPrescription = intent.getBooleanExtra(X_IS_PAYING_FOR_PRESCRIPTION, false)
        /*
         * Order already paid: nothing left to handle
         * */
        if (currentOrder.isPaid) {
            showTransactionResult(true)
            return
        }

        if (pendingPayment) {
            /*Start payment selection automatically*/
            startPaymentSelection()
            return
        }

        // A consultation that is not of type "targeted_instant" may not target an instant doctor.
        // loadProvider repeats the same rule against the provider loaded from the server.
        if (!payingForPrescription && "targeted_instant" != request.appointmentType) {
            val receiver = request.receiver
            if (receiver != null && receiver.isInstantDoctor) {
                showErrorDialog(null, getString(R.string.error_book_consultation_with_instant_doctors),
                                true)
                finish()
                return
            }
        }

        // Views must be wired before startPaymentFlow, because its asynchronous callbacks call
        // bindPaymentDetails, which writes into the spinners and the order view.
        setupPaymentViews()
        startPaymentFlow()
    }

    override fun onResume() {
        super.onResume()

        // This runs on every return to the foreground, including after each child screen, so the
        // page is tracked again with the payment type.
        val paramMap = AnalyticsTracker.newParamMap()
        paramMap.put("Payment type", if (payingForPrescription) "Prescription" else "Consultation")
        trackPage(paramMap)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // A RESULT_OK with no data counts as a failed transaction. A non-OK result closes this
            // screen only when pendingPayment is set; otherwise the user stays on the summary.
            REQUEST_SELECT_PAYMENT_METHOD -> {
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        showTransactionResult(data.getBooleanExtra(
                                "com.velnevio.ringmd.ACTION_SUCCESS", false))
                    } else {
                        showTransactionResult(false)
                    }
                } else {
                    if (pendingPayment) {
                        /*
                     * Back from here then we just finish payment
                     * */
                        setResult(Activity.RESULT_CANCELED)
                        finish()
                    }
                }
            }
            // When the result screen returns after a failed transaction, a cancel closes this
            // screen with RESULT_CANCELED, and OK retries payment selection only when
            // pendingPayment is set.
            REQUEST_PLACE_ORDER_TRANSACTION_RESULT -> {
                if (actionSuccess) {
                    finishWithSuccess()
                } else {
                    if (resultCode == Activity.RESULT_CANCELED){
                        setResult(Activity.RESULT_CANCELED)
                        finish()
                    }else if (resultCode == Activity.RESULT_OK && pendingPayment)
                        startPaymentSelection()
                }
            }
            // Payment selection starts only after the shipping details are confirmed; on any other
            // result the user stays here and can change the delivery choice.
            REQUEST_SHIPPING_INFORMATION -> {
                if (resultCode == Activity.RESULT_OK)
                    startPaymentSelection()
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Every successful path ends here: it shows a toast, returns RESULT_OK to the caller and
     * closes the screen.
     */
    private fun finishWithSuccess() {
        Toast.makeText(this, R.string.payment_successfully, Toast.LENGTH_LONG).show()
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onBackPressed() {
        // super.onBackPressed finishes the activity first; the click is still logged afterwards.
        super.onBackPressed()
        AnalyticsTracker.logButtonClickWithParams("Back", pageName, analyticsParams)
    }

    /**
     * In prescription mode the screen is retitled, its top padding is removed, the radio buttons
     * are wired and the confirm button reads "next". The reason field appears only for
     * VideoRequest consultations, while the promo section appears in every mode.
     */
    private fun setupPaymentViews() {
        if (payingForPrescription) {
            setTitle(R.string.delivery_option)
            payment_content.setPadding(
                    payment_content.paddingLeft, 0, payment_content.paddingRight,
                    payment_content.paddingBottom)
            pick_up_radio_btn.setOnClickListener(mDeliveryToggleListener)
            delivery_radio_btn.setOnClickListener(mDeliveryToggleListener)

            delivery_divider.visibility = View.VISIBLE
            delivery_container.visibility = View.VISIBLE

            confirm_btn.setText(R.string.prompt_next)
        }
        if ("VideoRequest" == request.type && !payingForPrescription) {
            reason_title_txt.text = ResourceHelper.getCleanString(resources, R.string.reason_title)
            reason_edt.hint = ResourceHelper.getCleanString(resources, R.string.reason_hint)
            reason_divider.visibility = View.VISIBLE
            reason_container.visibility = View.VISIBLE
        }

        promo_title_txt.text = ResourceHelper.getCleanString(resources, R.string.promo_title)
        // Any edit to the voucher text shows the Apply button again through refreshVoucherButton,
        // so a different code can be applied after one has succeeded.
        promo_edt.addTextChangedListener(object : EmptyTextWatcher() {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                refreshVoucherButton()
            }
        })
        apply_voucher_btn.setOnClickListener(mApplyVoucherListener)
        promo_divider.visibility = View.VISIBLE
        promo_container.visibility = View.VISIBLE

        confirm_btn.setOnClickListener(mNextListener)
    }

    /**
     * In prescription mode, loadDeliveryOptions and, for requests that are not InstantRequest,
     * loadProvider run at the same time. Each calls bindPaymentDetails when it finishes, so the
     * details can be bound twice, the second time with both results present.
     */
    private fun startPaymentFlow() {
        if (payingForPrescription)
            loadDeliveryOptions()
        // InstantRequest requests have no provider to load, so the details are bound straight away
        // with an empty provider header.
        val immediately = "InstantRequest" == request.type
        if (immediately) {
            bindPaymentDetails()
        } else if (!immediately) {
            loadProvider()
        }
    }

    private fun loadDeliveryOptions() {
        showCancelableLoading(false)
        // If data arrives as null, deliveryInfo stays null and setupDeliveryOptions leaves the
        // delivery section unfilled.
        DeliveryRepository.fetchDetails(object : RequestCallback<DeliveryOptions>() {
            override fun onSuccess(data: DeliveryOptions?, isRequestFinish: Boolean) {
                // Callbacks can arrive after the screen has started closing; UI work is skipped
                // then.
                if (isFinishing)
                    return

                hideLoading()
                deliveryInfo = data
                bindPaymentDetails()
            }

            override fun onFailure(errorMessage: String?) {
                if (isFinishing)
                    return

                hideLoading()
                // RESULT_CANCELED is set before the error dialog, so the caller sees a cancel when
                // this screen closes.
                setResult(Activity.RESULT_CANCELED)
                showErrorDialog(null, errorMessage, true)
            }
        })
    }

    private fun loadProvider() {
        showCancelableLoading(false)
        val doctor = request.receiver
        // The provider is fetched by the id of request.receiver; on success its data replaces
        // whatever the receiver held for display.
        ProviderApi.loadProvider(true, doctor.id, object : RequestCallback<Provider>() {
            override fun onSuccess(provider: Provider, isRequestFinish: Boolean) {
                if (isFinishing)
                    return

                hideLoading()

                // Repeats onCreate's instant-doctor rule, this time against the provider as
                // returned by the server.
                if (provider.isInstantDoctor && !payingForPrescription &&
                    "targeted_instant" != request.appointmentType) {
                    // Instant doctors can not be booked here, so shows error message
                    showErrorDialog(null,
                                    getString(R.string.error_book_consultation_with_instant_doctors), true)
                    finish()
                    return
                }

                this@PaymentActivity.provider = provider
                bindPaymentDetails()
            }

            override fun onFailure(errorMessage: String) {
                if (isFinishing)
                    return

                hideLoading()
                setResult(Activity.RESULT_CANCELED)
                showErrorDialog(null, errorMessage, true)
            }
        })
    }

    /**
     * isPaid is checked again because a voucher can cover the whole price. Only non-prescription
     * InstantRequest requests pass true as the third createIntent argument; every other case
     * passes false.
     */
    private fun startPaymentSelection() {
        if (currentOrder.isPaid) {
            showTransactionResult(true)
        } else if (!payingForPrescription && "InstantRequest" == request.type) {
            startActivityForResult(
                    SelectPaymentActivity.createIntent(this, currentOrder, true),
                    REQUEST_SELECT_PAYMENT_METHOD)
        } else {
            startActivityForResult(
                    SelectPaymentActivity.createIntent(this, currentOrder, false),
                    REQUEST_SELECT_PAYMENT_METHOD)
        }
    }

    /**
     * Called after each load finishes and after a voucher changes the order, so all three parts
     * always reflect the latest state.
     */
    private fun bindPaymentDetails() {
        setupDeliveryOptions()
        showOrderSummary()
        showProviderInfo()
    }

    private fun setupDeliveryOptions() {
        if (deliveryInfo != null) {
            pick_up_radio_btn.text = ResourceHelper.getCleanString(
                    resources, R.string.option_pick_up)
            // New spinner adapters are built on every bind, including after a voucher is applied.
            val adapter = PickUpLocationAdapter(pick_up_spinner, this, deliveryInfo!!.pickUpOption.locations)
            pick_up_spinner.adapter = adapter

            val deliveryOption = deliveryInfo!!.deliveryOption
            // The delivery fee is formatted into the radio button label.
            delivery_radio_btn.text = getString(R.string.option_delivery, deliveryOption.fee)
            val slotAdapter = TimeSlotAdapter(delivery_spinner, this, deliveryOption.timeSlots)
            delivery_spinner.adapter = slotAdapter

            // The radio state is restored from deliverySelected so a rebind keeps the user's
            // choice. Setting isChecked from code does not fire the click listener, so
            // deliverySelected is left unchanged here.
            if (deliverySelected) {
                delivery_radio_btn.isChecked = true
            } else {
                pick_up_radio_btn.isChecked = true
            }
        }
    }

    private fun showOrderSummary() {
        // Reads currentOrder, so calling it again after a toggle shows the other prescription
        // order.
        order_view.setOrder(currentOrder)
    }

    private fun showProviderInfo() {
        if (provider == null) {
            nameTxt.visibility = View.GONE
            specialtyTxt.visibility = View.GONE
            avatarView.visibility = View.GONE
        } else {
            nameTxt.text = provider!!.name
            specialtyTxt.text = ViewUtils.joinList(
                    provider!!.getSpecialties(1), ", ")
            avatarView.setAvatar(provider!!)
            // Remote loading runs only with network quality above 0 and an http or https avatar
            // URL; otherwise the avatar set by setAvatar stays.
            if (NetworkMonitor.networkQuality > 0 &&
                URLUtil.isNetworkUrl(provider!!.avatar)) {
                ImageLoader.getInstance()
                        .displayImage(provider!!.avatar, avatarView,
                                      ViewUtils.getFadeDisplayOptions())
            }
        }
    }

    /**
     * Registers the selected pick-up location on the server for this prescription and moves on to
     * payment selection only after the server accepts it.
     */
    private fun requestPickUp() {
        val location = pick_up_spinner.selectedItem as Location
        DeliveryRepository.requestSelfPickUp(request.prescription.id,
                                             "Prescription",
                                             location.id,
                                             location.type,
                                             object : RequestCallback<Boolean>() {
                                                 override fun onSuccess(data: Boolean?, isRequestFinish: Boolean) {
                                                     if (isFinishing)
                                                         return
                                                     startPaymentSelection()
                                                 }

                                                 // On failure the screen is not finished, so the user
                                                 // can pick again and retry.
                                                 override fun onFailure(errorMessage: String?) {
                                                     if (isFinishing)
                                                         return
                                                     showErrorDialog(null, errorMessage ?: "", false)
                                                 }
                                             })
    }

    /**
     * Builds a fresh map on every read, with the same "Payment type" key that onResume uses.
     */
    private val analyticsParams: HashMap<String, String>
        get() {
            val params = AnalyticsTracker.newParamMap()
            params.put("Payment type", if (payingForPrescription) "Prescription" else "Consultation")
            return params
        }

    /**
     * Delivery opens the shipping screen with the chosen time slot, and its OK result leads to
     * payment selection. Pick-up first makes a server call and then goes to payment selection.
     */
    private fun dispatchDeliveryChoice() {
        if (deliverySelected) {
            startShippingInformation()
        } else {
            requestPickUp()
        }
    }

    private fun startShippingInformation() {
        val slot = delivery_spinner.selectedItem as TimeSlot
        startActivityForResult(ShippingInformationActivity.buildIntent(this, request.prescription.id, slot),
                REQUEST_SHIPPING_INFORMATION)
    }

    /**
     * Acts only while the Apply button is hidden, which is the state after a voucher has
     * succeeded: it shows the button again and hides the check mark.
     */
    private fun refreshVoucherButton() {
        if (!apply_voucher_btn.isShown) {
            apply_voucher_btn.visibility = View.VISIBLE
            checkView.visibility = View.GONE
        }
    }

    /**
     * On success it logs an analytics event and finishes. On failure it opens
     * TransactionResultActivity, whose return is handled under
     * REQUEST_PLACE_ORDER_TRANSACTION_RESULT.
     */
    private fun showTransactionResult(actionSuccess: Boolean) {
        if (actionSuccess) {
            AnalyticsTracker.logEventWithParams("fb_mobile_achievement_unlocked", null)
            finishWithSuccess()
        } else {
            this.actionSuccess = false
            // Examples: a VideoRequest consultation gives true, while an InstantRequest
            // consultation or any prescription gives false.
            val requirePhone = !payingForPrescription && "InstantRequest" != request.type
            val intent = Intent(this, TransactionResultActivity::class.java)
            intent.putExtra("com.velnevio.ringmd.ACTION_SUCCESS", this.actionSuccess)
                    .putExtra("extra_require_phone", requirePhone)
            startActivityForResult(intent, REQUEST_PLACE_ORDER_TRANSACTION_RESULT)
        }
    }

    /**
     * Writes into the same slot that currentOrder reads for the current mode and delivery choice,
     * so the next summary shows the voucher-adjusted order.
     */
    private fun updateOrder(order: Order) {
        if (payingForPrescription) {
            if (deliverySelected) {
                request.prescription.order = order
            } else {
                // self pick-up
                request.prescription.selfPickUpOrder = order
            }
        } else {
            request.order = order
        }
    }

    /**
     * In prescription mode, Next goes on to the delivery choice. For a consultation, a non-empty
     * reason is first sent with createInstantRequest and payment selection waits for its success;
     * an empty reason goes straight to payment selection.
     */
    private val mNextListener = View.OnClickListener {
        AnalyticsTracker.logButtonClickWithParams("Next", pageName, analyticsParams)
        if (payingForPrescription) {
            dispatchDeliveryChoice()
        } else {
            if (reason_edt.text.toString().isNotEmpty()) {
                RequestService.createInstantRequest(request.id,
                                                    reason_edt .text.toString(),
                                                    object : RequestCallback<Request>() {
                                                        override fun onSuccess(data: Request, isRequestFinish: Boolean) {
                                                            startPaymentSelection()
                                                        }

                                                        override fun onFailure(errorMessage: String) {
                                                            showErrorDialog(null, errorMessage, false)
                                                        }
                                                    })
            } else {
                startPaymentSelection()
            }
        }
    }

    /**
     * Switching the option redraws the summary with the other prescription order and shows Apply
     * again, so a voucher can be applied to that order.
     */
    private val mDeliveryToggleListener = View.OnClickListener {
        when (it.id) {
            R.id.pick_up_radio_btn -> {
                deliverySelected = false
                showOrderSummary()
            }
            R.id.delivery_radio_btn -> {
                deliverySelected = true
                showOrderSummary()
            }
        }
        refreshVoucherButton()
    }

    /**
     * An empty code is ignored. The voucher targets currentOrder.id, so it applies to whichever
     * order is selected at that moment.
     */
    private val mApplyVoucherListener = View.OnClickListener {
        AnalyticsTracker.logButtonClickWithParams("Apply voucher", pageName, analyticsParams)
        val voucher = promo_edt.text.toString()
        if (voucher.isNotEmpty()) {
            showLoading()
            PaymentRequests.applyVoucher(currentOrder.id, voucher, orderCallback)
        }
    }

    /**
     * If the voucher covers the whole order, payment is skipped: prescriptions still pass through
     * the delivery choice, where startPaymentSelection sees isPaid and finishes with success, and
     * consultations finish at once. Otherwise the voucher is marked as applied and the details are
     * bound again.
     */
    private val orderCallback = object : RequestCallback<Order>() {
        override fun onSuccess(data: Order, isRequestFinish: Boolean) {
            if (isFinishing) {
                return
            }
            updateOrder(data)
            if (data.isPaid) {
                hideLoading()
                if (payingForPrescription) {
                    dispatchDeliveryChoice()
                } else {
                    showTransactionResult(true)
                }
            } else {
                checkView.visibility = View.VISIBLE
                apply_voucher_btn.visibility = View.GONE
                bindPaymentDetails()
                hideLoading()
            }
        }

        override fun onFailure(errorMessage: String) {
            showErrorDialog(null, errorMessage, false)
            hideLoading()
        }
    }

    companion object Launcher {
        /**
         * These request codes tell the three child screens apart in onActivityResult; they only
         * need to be distinct.
         */
        private const val REQUEST_PLACE_ORDER_TRANSACTION_RESULT = 91
        private const val REQUEST_SHIPPING_INFORMATION = 106
        private const val REQUEST_SELECT_PAYMENT_METHOD = 78
        private const val X_REQUEST = "X_REQUEST"
        private const val X_IS_PAYING_FOR_PRESCRIPTION = "X_IS_PAYING_FOR_PRESCRIPTION"

        /**
         * Writes the two extras that onCreate reads. The request travels as a Parcelable extra,
         * matching getParcelableExtra on the receiving side.
         */
        fun createIntent(context: Context, request: Request, payingForPrescription: Boolean): Intent {
            return Intent(context, PaymentActivity::class.java)
                    .putExtra(X_REQUEST, request)
                    .putExtra(X_IS_PAYING_FOR_PRESCRIPTION, payingForPrescription)
        }
    }
}
