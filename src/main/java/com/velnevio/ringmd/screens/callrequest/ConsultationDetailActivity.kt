/*
 * Shows the consultation report for one request id taken from the launching intent, fetching it
 * through RequestService and redrawing the screen each time a Request arrives. handleIntent reads
 * the extras and calls fetchRequest; both callbacks store the result in request and call
 * populateViews, which first clears every section through hideAllSections and then reveals
 * diagnosis, summary, prescription, duration, referral and medical certificate parts by request
 * state, user role and site flags. onCreate sets the role flags before handleIntent, because
 * handleIntent's newly-completed branch reads them. Reloads come from a local broadcast naming
 * this request id and from OK results of the payment and result-input screens.
 */
package com.velnevio.ringmd.screens.callrequest

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.URLUtil
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.core.widget.NestedScrollView

import app.ViewIds
import adapter.PickUpLocationAdapter
import adapter.TimeSlotAdapter
import app.api.ApiEndpoints
import app.api.NoOpCallback
import app.api.NotificationService
import app.api.RequestCallback
import app.api.RequestService
import app.api.UserRequests
import app.ui.isVisible
import app.ui.setGone
import app.ui.setShown
import app.ui.show
import app.util.AnalyticsTracker
import app.util.DateTimeUtils
import app.util.HtmlUtils
import app.util.IntentUtils
import app.util.ResourceHelper
import app.util.ViewUtils

import com.nostra13.universalimageloader.core.ImageLoader

import com.velnevio.ringmd.application.RingApplication
import com.velnevio.ringmd.customview.AvatarView
import com.velnevio.ringmd.customview.MedicationDisplayView
import com.velnevio.ringmd.customview.RingButton
import com.velnevio.ringmd.customview.RingCheckedTextView
import com.velnevio.ringmd.customview.RingTextView
import com.velnevio.ringmd.datamodel.model.Request
import com.velnevio.ringmd.datamodel.model.user.Patient
import com.velnevio.ringmd.datamodel.model.user.Provider
import com.velnevio.ringmd.datamodel.model.user.User
import com.velnevio.ringmd.evideodoc.R
import com.velnevio.ringmd.screens.base.BaseRingDialog
import com.velnevio.ringmd.screens.base.ContentDetailActivity
import com.velnevio.ringmd.screens.doctorprofile.ProviderProfileActivity
import com.velnevio.ringmd.screens.instantcall.DoctorNoteDialog
import com.velnevio.ringmd.screens.patientprofile.PatientProfileActivity
import com.velnevio.ringmd.screens.payment.PaymentActivity

/**
 * One onClick handles every button and collapsible title registered in setupViews, branching on
 * the view id.
 */
class ConsultationDetailActivity : ContentDetailActivity(), View.OnClickListener {

    /**
     * Stays 0 until handleIntent runs; a missing X_REQUEST_ID extra yields -1, which handleIntent
     * rejects. It is also the id passed to session registration and matched against appointment
     * broadcasts.
     */
    private var requestId: Long = 0
    /**
     * The person on the other side of the consultation, chosen in populateViews; it stays null
     * until the first Request has been shown, and the avatar click dereferences it.
     */
    private var otherUser: User? = null
    /**
     * isProvider and isPatient are set once in onCreate and are never both true; a user matching
     * neither check leaves both false.
     */
    private var isProvider: Boolean = false
    private var isPatient: Boolean = false
    /**
     * Read per intent; when medications are listed, populatePrescriptions uses it to expand the
     * prescription section and retitle it.
     */
    private var fromPayment: Boolean = false
    /**
     * Null until the first successful fetch, which is why error handling passes request == null to
     * showErrorDialog.
     */
    private var request: Request? = null
    private var sessionType: String? = null
    /**
     * Read only from the intent given to onCreate, so onNewIntent does not change it.
     */
    private var newlyCompleted: Boolean = false
    /**
     * Left at -1 unless the consultation is newly completed; it is only forwarded to
     * InputAppointmentResultActivity.
     */
    private var videoCallId: Long = -1

    /**
     * Receives results of fetchRequest. It does not hide the loading indicator itself, because
     * populateViews ends with hideLoading.
     */
    private val requestCallback = object : RequestCallback<Request>() {
        override fun onSuccess(data: Request, isRequestFinish: Boolean) {
            // Skips all view work once the activity is finishing, so a late network reply cannot
            // touch a screen that is going away.
            if (isFinishing) {
                return
            }

            request = data
            populateViews()
        }

        override fun onFailure(errorMsg: String) {
            if (isFinishing) {
                return
            }
            hideLoading()
            // The third argument tells the dialog whether nothing has been loaded yet.
            showErrorDialog(null, errorMsg, request == null)
        }
    }

    /**
     * Receives results of reloadRequest. Unlike requestCallback it hides loading only when
     * isRequestFinish is true, and then populateViews runs for every delivered result.
     */
    private val detailCallback = object : RequestCallback<Request>() {
        override fun onSuccess(data: Request, isRequestFinish: Boolean) {
            if (isFinishing) {
                return
            }

            if (isRequestFinish) {
                hideLoading()
            }
            request = data
            populateViews()
        }

        override fun onFailure(errorMsg: String) {
            if (isFinishing) {
                return
            }
            hideLoading()
            showErrorDialog(null, errorMsg, request == null)
        }
    }

    /**
     * Reloads only when a request is already shown and the broadcast's id equals this screen's id;
     * the request != null check keeps a -1 default from matching a screen whose load failed.
     */
    private val appointmentUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val requestId = intent.getLongExtra("X_REQUEST_ID", -1)
            if (request != null && this@ConsultationDetailActivity.requestId == requestId) {
                reloadRequest()
            }
        }
    }

    /**
     * Makes this activity the click listener for every interactive view, then hides whole sections
     * whose feature is switched off in the site configuration. hideAllSections and populateViews
     * later re-toggle some of these, but populateViews shows diagnosis only when its flag is on.
     */
    private fun setupViews() {
        findViewById<AvatarView>(ViewIds.avatar).setOnClickListener(this)
        findViewById<RingCheckedTextView>(ViewIds.mc_title_txt).setOnClickListener(this)
        findViewById<RingButton>(ViewIds.view_mc_btn).setOnClickListener(this)
        findViewById<RingButton>(ViewIds.add_mc_btn).setOnClickListener(this)
        findViewById<RingCheckedTextView>(ViewIds.referral_title_txt).setOnClickListener(this)
        findViewById<RingButton>(ViewIds.referral_letter_btn).setOnClickListener(this)
        findViewById<RingButton>(ViewIds.book_appointment_btn).setOnClickListener(this)
        findViewById<RingCheckedTextView>(ViewIds.prescription_title).setOnClickListener(this)
        findViewById<RingButton>(ViewIds.contact_support_btn).setOnClickListener(this)
        findViewById<RingButton>(ViewIds.pay_prescription_btn).setOnClickListener(this)
        findViewById<RingButton>(ViewIds.action_consultation).setOnClickListener(this)

        findViewById<LinearLayout>(ViewIds.diagnosis_container).setShown(RingApplication.apiInformation.site.ui_enable_diagnosis)
        findViewById<View>(ViewIds.diagnosis_divider).setShown(RingApplication.apiInformation.site.ui_enable_diagnosis)

        findViewById<LinearLayout>(ViewIds.prescription_layout).setShown(RingApplication.apiInformation.site.ui_enable_prescription)
        findViewById<LinearLayout>(ViewIds.mc_layout).setShown(RingApplication.apiInformation.site.ui_enable_mc)
        findViewById<LinearLayout>(ViewIds.referral_layout).setShown(RingApplication.apiInformation.site.ui_enable_referral)
    }

    /**
     * Window flags are added before setContentView, setupViews runs after the layout exists, and
     * roles are resolved before handleIntent because the newly-completed branch there depends on
     * them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        newlyCompleted = intent.getBooleanExtra("X_IS_IS_NEWLY_COMPLETED", false)
        if (newlyCompleted) {
            // Lets a just-finished consultation appear over the lock screen, wake the display and
            // keep it on; ordinary openings skip this.
            window.addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
            videoCallId = intent.getLongExtra("X_VIDEO_CALL_ID", -1)
        }

        setContentView(R.layout.consultation_detail_activity)
        inflateBottomLayout(R.layout.consultation_reports_edit)

        setupViews()

        // The provider check comes first, so a user passing both checks is treated as a provider.
        if (Provider.isProvider(user)) {
            isProvider = true
        } else if (Patient.isPatient(user)) {
            isPatient = true
        }

        title = getString(R.string.consultation_report_title)
        handleIntent(intent)

        // Registered after the first fetch has started and unregistered in onDestroy, so
        // broadcasts sent before registration are not seen.
        val filter = IntentFilter("com.velnevio.ringmd.ACTION_APPOINTMENT_UPDATED")
        localBroadcastManager.registerReceiver(appointmentUpdateReceiver, filter)
    }

    override fun onDestroy() {
        super.onDestroy()
        localBroadcastManager.unregisterReceiver(appointmentUpdateReceiver)
    }

    /**
     * A new intent replaces requestId, session type and payment flag and fetches again;
     * newlyCompleted keeps its value from onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        // Registration is paired with onResume and keyed by requestId; because onNewIntent runs
        // before onResume, a changed id is registered on the next resume.
        session.unregisterActivity(this)
    }

    override fun onResume() {
        super.onResume()
        session.registerActivity(this, requestId)
    }

    /**
     * Shows a loading indicator, fetches the request by id into requestCallback, and cancels the
     * pending notification tied to this request.
     */
    private fun fetchRequest() {
        showCancelableLoading(false)
        RequestService.fetchRequestById(true, requestId, requestCallback)
        NotificationService.cancelNotificationAsync(25, requestId)
    }

    /**
     * isPatientRequired is true when opened automatically after a newly completed consultation and
     * false from the action button. The existing Request is attached only when loaded, and request
     * code 6969 makes onActivityResult reload on success.
     */
    private fun openInputAppointmentResult(isPatientRequired: Boolean) {
        val intent = Intent(this, InputAppointmentResultActivity::class.java)
        intent.putExtra("X_REQUEST_ID", requestId)
        intent.putExtra("X_REQUIRED", isPatientRequired)
        intent.putExtra("X_IS_IS_NEWLY_COMPLETED", newlyCompleted)
        intent.putExtra("X_VIDEO_CALL_ID", videoCallId)
        if (request != null) {
            intent.putExtra("X_REQUEST", request)
        }
        startActivityForResult(intent, 6969)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.view_mc_btn -> {
                // The certificate check prefers the nested request when one exists, while the URL
                // is always built from the outer request's id.
                val sourceRequest = if (request!!.request != null) request!!.request else request
                if (sourceRequest!!.medicalCertificate != null) {
                    IntentUtils.openUrl(this, ApiEndpoints.medicalCertificateUrl(request!!.requestId))
                } else {
                    showErrorDialog(null, ResourceHelper.getCleanString(resources, R.string.medical_certificate_na_description), false)
                }
            }
            R.id.add_mc_btn -> showMcInputDialog()
            // Patients open the certificate page and log an analytics event; everyone else reaches
            // the result-input screen only when prescriptions are enabled for the site.
            R.id.action_consultation -> {
                if (isPatient) {
                    val props = AnalyticsTracker.newParamMap()
                    props["Page name"] = "Medical certificate page"
                    AnalyticsTracker.logEventWithParams("View page", props)
                    IntentUtils.openUrl(this, ApiEndpoints.medicalCertificateUrl(request!!.requestId))
                } else if (RingApplication.apiInformation.site.ui_enable_prescription) {
                    openInputAppointmentResult(false)
                }
            }
            // Providers go to the patient profile; every other role goes to the provider profile.
            // otherUser must already be set by populateViews.
            R.id.avatar -> {
                val intent: Intent
                if (isProvider) {
                    intent = Intent(this, PatientProfileActivity::class.java)
                    intent.putExtra("X_USER_ID", otherUser!!.id)
                } else {
                    intent = Intent(this, ProviderProfileActivity::class.java)
                    intent.putExtra("X_USER_ID", otherUser!!.id)
                }
                startActivity(intent)
            }
            R.id.book_appointment_btn -> {
                showBookReferralDialog()
            }
            R.id.pay_prescription_btn -> {
                // Only a prescription whose state is "pending" (compared case-insensitively)
                // starts payment; request code 78 makes onActivityResult reload when payment
                // returns OK.
                if (request!!.prescription != null && "pending".equals(request!!.prescription.state, ignoreCase = true)) {
                    startActivityForResult(PaymentActivity.createIntent(this, request!!, true), 78)
                }
            }
            R.id.contact_support_btn -> IntentUtils.openSupportChat(this)
            R.id.mc_title_txt -> {
                // The title's checked state is flipped independently of visibility, so the two
                // stay in step only while every toggle goes through this branch.
                findViewById<RingCheckedTextView>(ViewIds.mc_title_txt).toggle()
                if (findViewById<View>(ViewIds.mc_content_container).isVisible) {
                    findViewById<View>(ViewIds.mc_content_container).setGone()
                    findViewById<View>(ViewIds.mc_bottom_divider).setGone()
                } else {
                    findViewById<View>(ViewIds.mc_content_container).show()
                    findViewById<View>(ViewIds.mc_bottom_divider).show()
                }
            }
            R.id.prescription_title -> {
                // The title toggles even without an instant prescription, but the content is shown
                // or hidden only when hasInstantPrescription holds.
                findViewById<RingCheckedTextView>(ViewIds.prescription_title).toggle()

                if (!hasInstantPrescription()) {
                    return
                }
                if (findViewById<View>(ViewIds.prescription_content).isVisible) {
                    findViewById<View>(ViewIds.prescription_content).setGone()
                    findViewById<View>(ViewIds.prescription_divider).setGone()
                } else {
                    // Show before scrolling to bottom
                    findViewById<View>(ViewIds.prescription_content).show()
                    findViewById<View>(ViewIds.prescription_divider).show()

                    // Posting the scroll defers it until the newly shown content has been laid
                    // out, so fullScroll reaches the real bottom.
                    findViewById<NestedScrollView>(ViewIds.content).post { findViewById<NestedScrollView>(ViewIds.content).fullScroll(View.FOCUS_DOWN) }
                }
            }
            R.id.referral_title_txt -> {
                findViewById<RingCheckedTextView>(ViewIds.referral_title_txt).toggle()
                if (findViewById<View>(ViewIds.referral_container).isVisible) {
                    findViewById<View>(ViewIds.referral_container).setGone()
                    findViewById<View>(ViewIds.referral_bottom_divider).setGone()
                } else {
                    findViewById<View>(ViewIds.referral_container).show()
                    findViewById<View>(ViewIds.referral_bottom_divider).show()
                }
            }
            R.id.referral_letter_btn -> {
                // Requires a loaded request that has a referral.
                val referral = request!!.referral!!
                IntentUtils.openUrl(this, referral.pdfLetter)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Both the payment screen and the result-input screen trigger a reload on RESULT_OK;
            // other codes go to the base class.
            78, 6969 -> {
                if (resultCode == Activity.RESULT_OK) {
                    reloadRequest()
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Asks for confirmation, then accepts the referral request by its own id and, on success,
     * fetches this screen's request again through fetchRequest. The doctor's name is left null
     * when the referral has no recommended user.
     */
    private fun showBookReferralDialog() {
        val confirmDialog = BaseRingDialog()
        confirmDialog.setStyle(1)
        confirmDialog.setTitle(R.string.confirm_booking)
        var bookedForName: String? = null
        if (request != null && request!!.referral != null && request!!.referral!!.recommendedUser != null) {
            bookedForName = request!!.referral!!.recommendedUser!!.name
        }
        confirmDialog.setMessage(getString(R.string.book_referral_appointment_dialog_message, bookedForName))
        confirmDialog.setPositiveButton(R.string.yes, BaseRingDialog.ButtonClickListener { dialog, which ->
            showLoading()
            val referral = request!!.referral!!
            RequestService.acceptRequest(referral.id, object : RequestCallback<Request>() {
                override fun onSuccess(request: Request?, isRequestFinish: Boolean) {
                    if (isFinishing) {
                        return
                    }
                    hideLoading()
                    // hideLoading here is immediately followed by fetchRequest showing a new
                    // loading indicator for the refresh.
                    fetchRequest()
                }

                override fun onFailure(errorMsg: String?)  {
                    hideLoading()
                    showErrorDialog(null, errorMsg, false)
                }
            })
        }, true)
        confirmDialog.setNegativeButton(R.string.no, null, true)
        // Allowing state loss lets the dialog be shown even after the activity state has been
        // saved.
        confirmDialog.showAllowingStateLoss(supportFragmentManager, BOOK_REFERRAL_APPT_DIALOG_TAG)
    }

    /**
     * Rebuilds the screen from request. hideAllSections runs first so repeated calls, such as
     * after a reload, don't stack medication rows or leave stale sections visible.
     */
    private fun populateViews() {
        hideAllSections()

        if (isProvider) {
            // A provider sees the caller, anyone else the receiver; when that side is missing, the
            // nested request's user is used instead.
            otherUser = if (request!!.caller != null) {
                request!!.caller
            } else {
                request!!.request.user
            }
        } else {
            otherUser = if (request!!.receiver != null) {
                request!!.receiver
            } else {
                request!!.request.user
            }
        }

        loadAvatar(findViewById(ViewIds.avatar), otherUser)

        findViewById<RingTextView>(ViewIds.name).text = otherUser!!.name

        if (TextUtils.isEmpty(request!!.reason)) {
            findViewById<RingTextView>(ViewIds.reason).setText(R.string.no_reason_specified)
        } else {
            findViewById<RingTextView>(ViewIds.reason).text = request!!.reason
        }

        val status = request!!.state
        val timeFormat = DateTimeUtils.getWeekdayLongFormat()

        var timeText: String? = null
        // Diagnosis, summary, prescriptions, duration, referral and call time are filled only for
        // state "finished"; for other states the time view is left as it was.
        val isFinished = "finished" == status
        if (isFinished) {
            if (RingApplication.apiInformation.site.ui_enable_diagnosis) {
                findViewById<LinearLayout>(ViewIds.diagnosis_container).show()
                findViewById<View>(ViewIds.diagnosis_divider).show()
            }

            findViewById<LinearLayout>(ViewIds.summary_container).show()
            findViewById<View>(ViewIds.summary_divider).show()

            findViewById<LinearLayout>(ViewIds.prescription_container).show()
            findViewById<View>(ViewIds.prescription_fee_check_divider).show()
            findViewById<RelativeLayout>(ViewIds.prescription_state_container).show()
            findViewById<RingCheckedTextView>(ViewIds.prescription_title).show()
            findViewById<RingTextView>(ViewIds.prescription_reference_notice_txt).show()
            findViewById<View>(ViewIds.prescription_divider).show()

            findViewById<LinearLayout>(ViewIds.duration_container).show()
            findViewById<View>(ViewIds.duration_divider).show()

            timeText = DateTimeUtils.reformatDate(request!!.callTime, timeFormat)

            populateDiagnosisAndSummary()
            // Binds the referral views, including the booking button, only for finished
            // consultations.
            ViewUtils.bindReferral(this, request!!.referral, user, true,
                    findViewById<LinearLayout>(ViewIds.referral_actions_container),
                    findViewById<RingTextView>(ViewIds.referral_message_txt),
                    findViewById<RingTextView>(ViewIds.referral_reason_txt),
                    findViewById<RingButton>(ViewIds.book_appointment_btn))
            populatePrescriptions()

            val durationInMinutes = request!!.durationInMinutes

            // The quantity picks the plural form from R.plurals.minutes and String.format fills in
            // the number, so a 5-minute call gets the form for 5 with 5 substituted.
            val format = resources.getQuantityText(R.plurals.minutes, durationInMinutes).toString()
            val duration = String.format(format, durationInMinutes)
            findViewById<RingTextView>(ViewIds.duration).text = duration
        }

        if (timeText != null) {
            findViewById<RingTextView>(ViewIds.time).text = HtmlUtils.htmlToSpanned(timeText)
        }

        // With a nested request, the certificate is looked up on it rather than on the outer
        // request.
        val sourceRequest = if (request!!.request != null) request!!.request else request
        val hasMc = sourceRequest!!.medicalCertificate != null
        // A patient without a certificate sees a message, anyone with one sees the view button,
        // and a non-patient without one sees the add button; for example a provider on a request
        // lacking a certificate gets only the add button.
        findViewById<RingTextView>(ViewIds.mc_message_txt).setShown(isPatient && !hasMc)
        findViewById<RingButton>(ViewIds.view_mc_btn).setShown(hasMc)
        findViewById<RingButton>(ViewIds.add_mc_btn).setShown(!isPatient && !hasMc)

        // Providers on sites with prescriptions enabled get the action button enabled, relabelled
        // as prescribe and coloured yellow.
        if (isProvider && RingApplication.apiInformation.site.ui_enable_prescription) {
            (findViewById<Button>(ViewIds.action_consultation)).isEnabled = true
            (findViewById<Button>(ViewIds.action_consultation)).setText(R.string.prescribe)
            findViewById<RingButton>(ViewIds.action_consultation).setBackgroundColor(ResourceHelper.getColorCompat(resources,R.color.yellow))
            findViewById<RingButton>(ViewIds.action_consultation).show()
        }

        // Ending here with hideLoading is what clears the indicator started by fetchRequest.
        hideLoading()
    }

    /**
     * Runs after populateViews has shown both sections. When diagnosis and summary are both empty
     * it hides them again; when only one is empty, that one shows a no-content placeholder.
     * Example: diagnosis "J06" with an empty summary shows J06 and the placeholder.
     */
    private fun populateDiagnosisAndSummary() {
        // Display the diagnosis and summary before medications and duration, if the consultation state is finished
        if (TextUtils.isEmpty(request!!.diagnosis) && TextUtils.isEmpty(request!!.summaryNote)) {
            findViewById<LinearLayout>(ViewIds.diagnosis_container).setGone()
            findViewById<View>(ViewIds.diagnosis_divider).setGone()

            findViewById<LinearLayout>(ViewIds.summary_container).setGone()
            findViewById<View>(ViewIds.summary_divider).setGone()
            return
        }
        if (!TextUtils.isEmpty(request!!.diagnosis)) {
            findViewById<RingTextView>(ViewIds.icd).text = request!!.diagnosis
        } else {
            findViewById<RingTextView>(ViewIds.icd).text = getString(R.string.no_content)
        }
        if (!TextUtils.isEmpty(request!!.summaryNote)) {
            findViewById<RingTextView>(ViewIds.summary).text = request!!.summaryNote
        } else {
            findViewById<RingTextView>(ViewIds.summary).text = getString(R.string.no_content)
        }
    }

    private fun showMcInputDialog() {
        // Passes the whole loaded request to the note dialog factory, so it needs a loaded
        // request.
        val doctorNoteDialogFactory = DoctorNoteDialog.Factory.newInstance(request!!)
        doctorNoteDialogFactory.showAllowingStateLoss(supportFragmentManager, "MCInputDialog")
    }

    /**
     * Adds one MedicationDisplayView per non-empty medication into prescription_container, then
     * sets up the instant-prescription block for pending or completed prescriptions.
     */
    private fun populatePrescriptions() {
        var hasAddedOne = false
        var i = 1
        if (request != null && request!!.medications != null) {
            for (medication in request!!.medications!!) {
                // Non-instant requests are editable. Instant ones are not, unless a prescription
                // exists whose state is not "pending".
                var canEdit = true
                if (request!!.isInstantRequest) {
                    canEdit = false
                    if (request!!.prescription != null) {
                        canEdit = !"pending"
                                .equals(request!!.prescription.state, ignoreCase = true)
                    }
                }
                // Empty medications are skipped and do not consume a number, so [a, empty, b]
                // shows orders 1 and 2.
                if (!medication.isEmpty) {
                    val opv = MedicationDisplayView(this)
                    val lp = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT)

                    findViewById<LinearLayout>(ViewIds.prescription_container).addView(opv, lp)
                    opv.setMedication(medication, canEdit, request!!.isInstantRequest)
                    opv.setOrder(i++)
                    // A divider follows every row; the last one is removed below, so dividers end
                    // up only between rows.
                    LayoutInflater.from(this).inflate(R.layout.small_divider, findViewById<View>(ViewIds.prescription_container) as LinearLayout, true)
                    hasAddedOne = true
                }
            }
        }
        if (hasAddedOne) {
            findViewById<LinearLayout>(ViewIds.prescription_container).removeViewAt(findViewById<LinearLayout>(ViewIds.prescription_container).childCount - 1)

            // Simulating a title click runs the onClick toggle, which expands the content and
            // scrolls for an instant prescription; the title is then forced unchecked and renamed.
            if (fromPayment) {
                findViewById<RingCheckedTextView>(ViewIds.prescription_title).callOnClick()
                findViewById<CheckedTextView>(ViewIds.prescription_title).isChecked = false
                findViewById<RingCheckedTextView>(ViewIds.prescription_title).setText(R.string.consultation_details)
            }
        } else {
            findViewById<View>(ViewIds.prescription_content).setGone()
            findViewById<View>(ViewIds.prescription_divider).setGone()
        }

        // Past this point prescription is non-null, because hasInstantPrescription requires it. Any
        // request that is not an instant request with a prescription keeps the prescription
        // content hidden.
        if (!hasInstantPrescription()) {
            findViewById<View>(ViewIds.prescription_content).setGone()
            findViewById<View>(ViewIds.prescription_divider).setGone()
            return
        }

        // A pending prescription shows an estimated cost and the pay button and hides id,
        // purchase, state, pick-up and delivery details. The price uses the self pick-up order's
        // total when that order exists, otherwise the regular order's total.
        if (request!!.prescription.state == "pending") {
            findViewById<View>(ViewIds.prescription_content).show()
            findViewById<View>(ViewIds.prescription_divider).show()
            findViewById<RingTextView>(ViewIds.prescription_price_title_txt).show()
            findViewById<RingTextView>(ViewIds.prescription_price_title_txt).setText(R.string.estimated_cost)
            findViewById<RingTextView>(ViewIds.prescription_price_value_txt).show()
            val selfPickUpOrder = request!!.prescription.selfPickUpOrder
            val priceText = selfPickUpOrder?.displayTotal
                    ?: request!!.prescription.order.displayTotal
            findViewById<RingTextView>(ViewIds.prescription_price_value_txt).text = priceText
            findViewById<RingTextView>(ViewIds.prescription_id_title_txt).setGone()
            findViewById<RingTextView>(ViewIds.prescription_id_value_txt).setGone()
            findViewById<RingTextView>(ViewIds.prescription_purchased_title_txt).setGone()
            findViewById<RingTextView>(ViewIds.prescription_purchased_value_txt).setGone()
            findViewById<RingTextView>(ViewIds.prescription_state_txt).setGone()
            findViewById<View>(ViewIds.pick_up_container).setGone()
            findViewById<View>(ViewIds.delivery_container).setGone()
            // addRule changes the params object in place; assigning it back applies the new rule
            // so the pay button sits below the price title.
            var llp = findViewById<RingButton>(ViewIds.pay_prescription_btn).layoutParams as RelativeLayout.LayoutParams
            llp.addRule(RelativeLayout.BELOW, R.id.prescription_price_title_txt)
            findViewById<RingButton>(ViewIds.pay_prescription_btn).layoutParams = llp
            findViewById<RingButton>(ViewIds.pay_prescription_btn).show()
        } else {
            // Any non-pending prescription shows the selected order's total, the prescription id,
            // purchase time and display state, then either pick-up or delivery details.
            findViewById<View>(ViewIds.prescription_content).show()
            findViewById<View>(ViewIds.prescription_divider).show()
            val prescription = request!!.prescription
            findViewById<RingTextView>(ViewIds.prescription_price_title_txt).show()
            findViewById<RingTextView>(ViewIds.prescription_price_title_txt).setText(R.string.total)
            findViewById<RingTextView>(ViewIds.prescription_price_value_txt).show()
            findViewById<RingTextView>(ViewIds.prescription_price_value_txt).text = prescription.selectedOrder.displayTotal
            findViewById<RingTextView>(ViewIds.prescription_id_title_txt).show()
            findViewById<RingTextView>(ViewIds.prescription_id_value_txt).show()
            findViewById<RingTextView>(ViewIds.prescription_id_value_txt).text = java.lang.String.valueOf(prescription.id)
            findViewById<RingTextView>(ViewIds.prescription_purchased_title_txt).show()
            findViewById<RingTextView>(ViewIds.prescription_purchased_value_txt).show()
            findViewById<RingTextView>(ViewIds.prescription_purchased_value_txt).text = DateTimeUtils.formatInstant(this, prescription.purchasedOn, 0)
            val statusText = prescription.getDisplayState(this)
            findViewById<RingTextView>(ViewIds.prescription_state_txt).show()
            findViewById<RingTextView>(ViewIds.prescription_state_txt).text = statusText
            // For self pick-up, the notice text is anchored below the pick-up block and the pickup
            // location is bound into it.
            if (prescription.delivery!!.isSelfPickUp) {
                findViewById<View>(ViewIds.pick_up_container).show()
                findViewById<View>(ViewIds.delivery_container).setGone()
                val rlp = findViewById<RingTextView>(ViewIds.prescription_notice_txt).layoutParams as RelativeLayout.LayoutParams
                rlp.addRule(RelativeLayout.BELOW, R.id.pick_up_container)
                findViewById<RingTextView>(ViewIds.prescription_notice_txt).layoutParams = rlp
                PickUpLocationAdapter.bindLocation(findViewById(ViewIds.pick_up_container),
                        prescription.delivery.from!!, true, false, false, false,
                        resources.getDimensionPixelSize(R.dimen.text_size_32))
            } else {
                findViewById<View>(ViewIds.pick_up_container).setGone()
                findViewById<View>(ViewIds.delivery_container).show()
                // For delivery, the notice text is anchored below the delivery block.
                val rlp = findViewById<RingTextView>(ViewIds.prescription_notice_txt).layoutParams as RelativeLayout.LayoutParams
                rlp.addRule(RelativeLayout.BELOW, R.id.delivery_container)
                findViewById<RingTextView>(ViewIds.prescription_notice_txt).layoutParams = rlp

                // A "delivered" prescription shows when it was delivered, using updatedAt; any
                // other state shows the requested delivery time slot.
                findViewById<RingTextView>(ViewIds.delivery_time_title_txt).setText(if (prescription.state == "delivered") R.string.delivered_on else R.string.delivery_time)
                val preferredTimeValue: CharSequence
                if (prescription.state != "delivered") {
                    val timeFrame = prescription.delivery!!.timeFrame!!
                    preferredTimeValue = TimeSlotAdapter.formatTimeSlot(timeFrame, this, R.string.delivery_time_slot)
                } else {
                    preferredTimeValue = DateTimeUtils.formatInstant(this, prescription.updatedAt, 0)
                }
                findViewById<RingTextView>(ViewIds.delivery_time_value_txt).text = preferredTimeValue

                findViewById<RingTextView>(ViewIds.delivery_target_title_txt).setText(if (prescription.state == "delivered") R.string.delivered_to else R.string.shipping_to)
                // The recipient line pairs the signed-in user's name with the delivery phone
                // number.
                findViewById<RingTextView>(ViewIds.delivery_recipient_value_txt).text = getString(R.string.recipient_with_phone_format, user!!.name, prescription!!.delivery!!.phoneNumber)
                findViewById<RingTextView>(ViewIds.delivery_address_value_txt).text = prescription.delivery!!.shippingAddress
            }
            (findViewById<Button>(ViewIds.pay_prescription_btn)).setGone()
        }
    }

    /**
     * Unlike fetchRequest, this passes role, session type and whether both the current and the
     * other user are providers, and its results go to detailCallback.
     */
    private fun reloadRequest() {
        showCancelableLoading(false)
        RequestService.fetchRequest(true, requestId, isProvider, sessionType, Provider.isProvider(user) && Provider.isProvider(otherUser), detailCallback)
    }

    /**
     * True only for a loaded instant request that has a prescription; callers rely on it before
     * dereferencing prescription.
     */
    private fun hasInstantPrescription(): Boolean {
        return request != null && request!!.isInstantRequest && request!!.prescription != null
    }

    /**
     * Hides every state-dependent section and removes rows added by populatePrescriptions, leaving
     * other children of prescription_container in place.
     */
    private fun hideAllSections() {
        findViewById<LinearLayout>(ViewIds.diagnosis_container).setGone()
        findViewById<View>(ViewIds.diagnosis_divider).setGone()
        findViewById<LinearLayout>(ViewIds.summary_container).setGone()
        findViewById<View>(ViewIds.summary_divider).setGone()
        findViewById<LinearLayout>(ViewIds.prescription_container).setGone()
        findViewById<View>(ViewIds.prescription_divider).setGone()
        findViewById<View>(ViewIds.prescription_fee_check_divider).setGone()
        findViewById<RingCheckedTextView>(ViewIds.prescription_title).setGone()
        findViewById<RelativeLayout>(ViewIds.prescription_state_container).setGone()
        findViewById<RingTextView>(ViewIds.prescription_reference_notice_txt).setGone()

        run {
            var i = 0
            // After a removal the following child shifts into index i, so i is decremented to
            // inspect that slot again; for children [header, row, divider, row] only header
            // remains.
            while (i < findViewById<LinearLayout>(ViewIds.prescription_container).childCount) {
                val v = findViewById<LinearLayout>(ViewIds.prescription_container).getChildAt(i)
                if (v is MedicationDisplayView) {
                    findViewById<LinearLayout>(ViewIds.prescription_container).removeView(v)
                    i--
                } else if (v.id == R.id.medication_divider) {
                    findViewById<LinearLayout>(ViewIds.prescription_container).removeView(v)
                    i--
                }
                i++
            }
        }
        findViewById<LinearLayout>(ViewIds.duration_container).setGone()
        findViewById<View>(ViewIds.duration_divider).setGone()
    }

    /**
     * Reads the request id, session type and payment flag; a negative id shows an error and stops
     * before any fetch. Otherwise a just-paid notice and the newly-completed handling run, and the
     * request is fetched.
     */
    private fun handleIntent(intent: Intent) {
        requestId = intent.getLongExtra("X_REQUEST_ID", -1)
        sessionType = intent.getStringExtra("X_SESSION_TYPE")
        fromPayment = intent.getBooleanExtra(EXTRA_IS_FROM_PAYMENT, false)

        if (requestId < 0) {
            showErrorDialog(null, getString(R.string.error_unknown), true)
            return
        }

        val justPaid = intent.getBooleanExtra("X_NEWLY_PAID", false)
        if (justPaid) {
            showErrorDialog(getString(R.string.appt_created_title),
                    getString(R.string.appt_created_body), false)
        }

        // After a newly completed call the home button is disabled; a provider is sent straight to
        // required result input when prescriptions are enabled, while a patient's user info is
        // refreshed with no callback handling.
        if (newlyCompleted) {
            setHomeEnabled(false)
            if (isProvider) {
                if (RingApplication.apiInformation.site.ui_enable_prescription) {
                    openInputAppointmentResult(true)
                }
            } else if (isPatient) {
                UserRequests.updateUserInfo(true, user, NoOpCallback())
            }
        }

        fetchRequest()
    }

    /**
     * Sets the avatar from the user first, then replaces it with the remote image only when the
     * avatar is an http or https URL, using a fade-in.
     */
    private fun loadAvatar(avatarView: AvatarView, user: User?) {
        avatarView.setAvatar(user)
        val avatarUrl = user!!.avatar
        val fadeDoptions = ViewUtils.getFadeDisplayOptions()
        if (URLUtil.isNetworkUrl(avatarUrl)) {
            ImageLoader.getInstance().displayImage(avatarUrl, avatarView, fadeDoptions)
        }
    }

    override fun shouldTrackPage(): Boolean {
        return true
    }

    override fun getPageName(): String = "Consultation report details page"

    /**
     * Tag for the booking confirmation dialog and the intent extra key read into fromPayment.
     */
    companion object {
        private const val BOOK_REFERRAL_APPT_DIALOG_TAG = "BOOK_REFERRAL_APPT_DIALOG_TAG"
        private const val EXTRA_IS_FROM_PAYMENT = "is_from_payment"
    }
}
