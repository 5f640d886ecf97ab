/*
 * Collects delivery details for one prescription and sends them to the server. The launching
 * screen builds the intent with buildIntent, and onCreate reads the prescription id and time slot
 * back out. It then pre-fills the form from the current user, taking the address only when that
 * user is a Patient. When the postal code field loses focus, a lookup by that code may fill in the
 * address field. The confirm button validates the required fields and posts the delivery with the
 * chosen slot, optionally updating the profile. It finishes with RESULT_OK on success or shows an
 * error dialog on failure.
 */
package com.velnevio.ringmd.screens.payment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import adapter.TimeSlotAdapter
import app.api.DeliveryRepository
import app.api.RequestCallback
import app.api.UserRequests
import app.util.FormValidator
import app.util.HtmlUtils
import com.velnevio.ringmd.customview.RingButton
import com.velnevio.ringmd.customview.RingCheckBox
import com.velnevio.ringmd.customview.RingEditText
import com.velnevio.ringmd.customview.RingTextView
import com.velnevio.ringmd.datamodel.model.TimeSlot
import com.velnevio.ringmd.datamodel.model.user.Patient
import com.velnevio.ringmd.evideodoc.R
import com.velnevio.ringmd.screens.base.BaseActivity

class ShippingInformationActivity : BaseActivity() {

    /**
     * Defaults to 0 when the launching intent carries no id, and is sent unchanged as the
     * delivery's target.
     */
    private var prescriptionId: Long = 0
    private lateinit var timeSlot: TimeSlot

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.shipping_information_activity)
        setTitle(R.string.shipping_information_dialog_title)
        readExtras()
        // readExtras must run first: it fills timeSlot, which is lateinit and is formatted by the
        // next call.
        fillForm()
    }

    override fun shouldTrackPage(): Boolean {
        return true
    }

    override fun getPageName(): String? {
        return "Shipping information page"
    }

    private fun readExtras() {
        val intent = intent
        prescriptionId = intent.getLongExtra("X_PRESCRIPTION_ID", 0)
        // The non-null assertion throws if the intent carries no time slot, so this screen cannot
        // open without one.
        timeSlot = intent.getParcelableExtra<TimeSlot>("X_TIME_SLOT")!!
    }

    private fun fillForm() {
        val user = user

        findViewById<RingTextView>(R.id.time_value_txt).text = TimeSlotAdapter.formatTimeSlot(timeSlot, this)
        findViewById<RingTextView>(R.id.recipient_value_txt).text = user.name
        // Each required field title is built from a shared HTML template that wraps the field
        // name, then rendered as styled text.
        findViewById<RingTextView>(R.id.phone_title_txt).text = HtmlUtils.htmlToSpanned(getString(R.string.required_field, getString(R.string.phone_number)))
        findViewById<RingTextView>(R.id.phone_code_value_txt).text = user.phoneCode
        findViewById<RingEditText>(R.id.phone_value_edt).setText(user.phoneRawNumber)
        // Non-patient users get null here, so the postal code, address and unit fields start
        // empty.
        val address = if (user is Patient) user.firstAddress else null
        findViewById<RingTextView>(R.id.postal_code_title_txt).text = HtmlUtils.htmlToSpanned(getString(R.string.required_field, getString(R.string.postal_code)))
        // The listener is a property initialised when the object is constructed, so it already
        // exists when onCreate reaches this line.
        findViewById<RingEditText>(R.id.postal_code_edt).onFocusChangeListener = focusListener
        findViewById<RingEditText>(R.id.postal_code_edt).setText(address?.zipcode)
        findViewById<RingTextView>(R.id.address_title_txt).text = HtmlUtils.htmlToSpanned(getString(R.string.required_field, getString(R.string.address)))
        findViewById<RingEditText>(R.id.address_edt).setText(address?.address)
        findViewById<RingEditText>(R.id.unit_edt).setText(address?.address2)

        findViewById<RingButton>(R.id.confirm_btn).setOnClickListener(clickListener)
    }

    private fun lookUpAddress() {
        val code = findViewById<RingEditText>(R.id.postal_code_edt).text.toString()
        // A blank code sends no request, so leaving the field empty never clears the address.
        if (!TextUtils.isEmpty(code))
            UserRequests.fetchFirstItem(code, object : RequestCallback<String?>() {

                override fun onSuccess(data: String?, isRequestFinish: Boolean) {
                    // Callbacks can arrive while the screen is no longer active, and returning
                    // early keeps them from touching its views then.
                    if (!isActive) return

                    // An empty result keeps whatever address the user has already typed.
                    if (!TextUtils.isEmpty(data)) {
                        findViewById<RingEditText>(R.id.address_edt).setText(data)
                    }
                }

                override fun onFailure(errorMsg: String?) {
                    if (!isActive) return

                    // A failed lookup only shows the message, and the form stays editable.
                    Toast.makeText(
                        this@ShippingInformationActivity,
                        errorMsg,
                        Toast.LENGTH_LONG
                    ).show()
                }
            })
    }

    // Looks up the address once the postal code field loses focus
    private val focusListener = View.OnFocusChangeListener { _, hasFocus ->
        if (!isActive) return@OnFocusChangeListener
        if (!hasFocus) {
            lookUpAddress()
        }
    }

    private val clickListener = View.OnClickListener {
        // Checks run in the order phone, postal code, address and stop at the first empty one; the
        // unit field is optional.
        if (!FormValidator.validateNotEmpty(findViewById<RingEditText>(R.id.phone_value_edt), getString(R.string.phone_number), true, true)) return@OnClickListener
        if (!FormValidator.validateNotEmpty(findViewById<RingEditText>(R.id.postal_code_edt), getString(R.string.postal_code), true, true)) return@OnClickListener
        if (!FormValidator.validateNotEmpty(findViewById<RingEditText>(R.id.address_edt), getString(R.string.delivery_address), true, true)) return@OnClickListener

        // The loading indicator stays up until one of the callbacks below hides it.
        showLoading()
        val phone = findViewById<RingEditText>(R.id.phone_value_edt).text.toString()
        val postalCode = findViewById<RingEditText>(R.id.postal_code_edt).text.toString()
        val address = findViewById<RingEditText>(R.id.address_edt).text.toString()
        val unit = findViewById<RingEditText>(R.id.unit_edt).text.toString()
        val isUpdateProfile = findViewById<RingCheckBox>(R.id.update_profile_check_box).isChecked
        // The phone code comes from the user record, since the screen shows it as text rather than
        // as an editable field; the literal tags this as a prescription delivery.
        DeliveryRepository.updateDelivery(prescriptionId, "Prescription",
            timeSlot,postalCode, address, unit, user.phoneCode, phone, isUpdateProfile,
            object : RequestCallback<Boolean>() {
                override fun onSuccess(data: Boolean, isRequestFinish: Boolean) {
                    // The profile update starts before the finishing check, so it is sent even if
                    // the screen has already closed, and its result is not awaited.
                    if (isUpdateProfile) {
                        UserRequests.updateUserInfo(
                            true,
                            user,
                            null
                        )
                    }
                    if (isFinishing) return
                    hideLoading()
                    setResult(RESULT_OK)
                    finish()
                }

                override fun onFailure(errorMsg: String) {
                    // If the screen is already finishing, the error is not shown.
                    if (isFinishing) return
                    hideLoading()
                    showErrorDialog(null, errorMsg, false)
                }

            })
    }

    companion object {

        /**
         * The extra keys here must match the ones read in readExtras.
         */
        fun buildIntent(
            context: Context, prescriptionId: Long,
            timeSlot: TimeSlot
        ): Intent {
            return Intent(context, ShippingInformationActivity::class.java).apply {
                putExtra("X_PRESCRIPTION_ID", prescriptionId)
                putExtra("X_TIME_SLOT", timeSlot)
            }
        }
    }
}
