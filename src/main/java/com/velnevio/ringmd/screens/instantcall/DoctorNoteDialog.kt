/*
 * Collects the details of a leave (doctor's note) for an existing Request: a start day from a date
 * picker, a number of leave days and optional remarks. The request comes from the fragment
 * arguments that newInstance sets. The picked date is kept in a Calendar field. Save checks the
 * required fields, then calls RequestService.createLeaveRequest with the calendar time, the days
 * as a Float and the remarks. The dialog dismisses itself only after the server reports success,
 * and loading and errors are shown on the host BaseActivity.
 */
package com.velnevio.ringmd.screens.instantcall

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import app.api.RequestCallback
import app.api.RequestService
import app.ui.showToast
import app.ui.showToastResId
import app.util.DateTimeUtils
import app.util.ViewUtils
import com.velnevio.ringmd.datamodel.model.Request
import com.velnevio.ringmd.evideodoc.R
import com.velnevio.ringmd.screens.base.BaseActivity
import com.velnevio.ringmd.screens.base.BaseRingDialog
import java.util.Calendar

class DoctorNoteDialog : BaseRingDialog(),
  BaseRingDialog.ButtonClickListener, DatePickerDialog.OnDateSetListener {

  private lateinit var request: Request
  /**
   * It starts at the current moment, so the picker first opens on today. onDateSet replaces only
   * the year, month and day, so the time of day sent to the server is still the one from when the
   * dialog was created.
   */
  private val calendar = Calendar.getInstance()
  private val dateFormat = DateTimeUtils.getDayMonthYearFormat()
  private lateinit var leaveStartDayEdt: EditText
  private lateinit var leaveDaysEdt: EditText
  private lateinit var remarksEdt: EditText

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Both non-null assertions require the dialog to be created through newInstance, which stores
    // "X_REQUEST".
    val args = arguments!!
    request = args.getParcelable("X_REQUEST")!!
  }

  @SuppressLint("SetTextI18n")
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    setTitle(R.string.doctor_note_details)
    setStyle(STYLE_NO_TITLE)
    val view = inflater.inflate(R.layout.dialog_mc_input, container, false)
    leaveStartDayEdt = view.findViewById(R.id.start_day_edt)
    leaveStartDayEdt.setOnClickListener {
      val year = calendar.get(Calendar.YEAR)
      val month = calendar.get(Calendar.MONTH)
      val day = calendar.get(Calendar.DAY_OF_MONTH)
      // This fragment is the OnDateSetListener, so the chosen date goes through onDateSet.
      val dialog = DatePickerDialog(context, this, year, month, day)
      dialog.show()
    }
    leaveDaysEdt = view.findViewById(R.id.leave_days_edt)
    remarksEdt = view.findViewById(R.id.remarks_edt)

    setNegativeButton(R.string.cancel, null, true)
    setPositiveButton(R.string.save, this, false)
    setView(view)
    return super.onCreateView(inflater, container, savedInstanceState)
  }

  override fun onClick(dialog: DialogFragment, which: Int) {
    when (which) {
      DialogInterface.BUTTON_POSITIVE -> {
        if (!hasRequiredFields()) return
        // The host is cast to BaseActivity for its loading helpers, so this dialog can only be
        // shown from a BaseActivity.
        val activity = activity as BaseActivity
        ViewUtils.hideKeyboard(remarksEdt, activity)
        activity.showCancelableLoading(false)
        // The days text is parsed with toFloat, so fractional values pass through, for example
        // "1.5" becomes 1.5f.
        RequestService.createLeaveRequest(
          request.id, calendar.time, leaveDaysEdt.text.toString().toFloat(),
          remarksEdt.text.toString(), object : RequestCallback<Request>() {
            override fun onSuccess(newRequest: Request, isRequestFinish: Boolean) {
              // Uses the activity captured when Save was clicked; once it is finishing, the result
              // is dropped.
              if (activity.isFinishing) return
              activity.hideLoading()
              // Allowing state loss lets the dismiss go through even if the host has already saved
              // its state when the network reply arrives.
              this@DoctorNoteDialog.dismissAllowingStateLoss()
            }

            override fun onFailure(errorMsg: String?) {
              if (activity.isFinishing) return
              activity.hideLoading()
              activity.showToast(errorMsg ?: "")
            }
          })
      }
    }
  }

  /**
   * Only the start day and the day count are required, and remarks may be empty. The first missing
   * field stops the check and shows its own toast.
   */
  private fun hasRequiredFields(): Boolean {
    if (TextUtils.isEmpty(leaveStartDayEdt.text)) {
      activity?.showToastResId(R.string.please_input_leave_start_day)
      return false
    }
    if (TextUtils.isEmpty(leaveDaysEdt.text)) {
      activity?.showToastResId(R.string.please_input_leave_days)
      return false
    }
    return true
  }

  override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
    // The picker gives a zero-based month, which matches Calendar.set, so it is passed on without
    // any offset.
    calendar.set(year, month, dayOfMonth)
    leaveStartDayEdt.setText(dateFormat.format(calendar.time))
  }

  override fun isMaxWidth(): Boolean {
    return true
  }

  companion object Factory {
    /**
     * Stores the request under the "X_REQUEST" key that onCreate reads back.
     */
    fun newInstance(request: Request): DoctorNoteDialog {
      val args = Bundle()
      args.putParcelable("X_REQUEST", request)
      val fragment = DoctorNoteDialog()
      fragment.arguments = args
      return fragment
    }
  }
}
