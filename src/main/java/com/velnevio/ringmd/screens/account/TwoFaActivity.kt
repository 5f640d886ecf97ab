/*
 * Asks for a verification code and submits it through UserRequests.submitVerificationCode while a
 * non-cancelable loading indicator is shown. On success it reports RESULT_OK to the caller and
 * closes itself. On failure it stays open and shows the error message in a toast. The home button
 * and back press are both disabled, so a successful submit is the only way out of this screen.
 */
package com.velnevio.ringmd.screens.account

import android.app.Activity
import android.os.Bundle
import app.ViewIds
import app.api.RequestCallback
import app.api.UserRequests
import app.ui.showToast
import com.velnevio.ringmd.customview.RingButton
import com.velnevio.ringmd.customview.RingEditText
import com.velnevio.ringmd.datamodel.model.user.User
import com.velnevio.ringmd.evideodoc.R
import com.velnevio.ringmd.screens.base.BaseActivity

class TwoFaActivity : BaseActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.two_fa_activity)
    setHomeEnabled(false)
    findViewById<RingButton>(ViewIds.submit_btn).setOnClickListener {
      // The loader goes up before the request and is hidden in both callbacks, so the user can't
      // tap submit again while a request is pending.
      showCancelableLoading(false)
      val digitCodeEdt = findViewById<RingEditText>(ViewIds.two_fa_edt);
      // The code is sent exactly as typed, with no local length or empty check; the server
      // response decides whether it is valid.
      UserRequests.submitVerificationCode(digitCodeEdt.text.toString(),
        object : RequestCallback<User>() {
          override fun onSuccess(user: User?, isRequestFinish: Boolean) {

            hideLoading()
            // RESULT_OK is how the launching screen learns that verification passed, and it is set
            // before finish() so the result is delivered.
            setResult(Activity.RESULT_OK)
            finish()

          }

          override fun onFailure(errorMsg: String?) {
            hideLoading()
            showToast(errorMsg ?: "")
          }
        })
    }
  }
  /**
   * Left empty on purpose, so the back button never closes this screen.
   */
  override fun onBackPressed() {
    //do nothing
  }
}
